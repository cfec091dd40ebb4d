/*
 * Bridges a game screen to a Compose scene. The owning screen calls init to size the surface,
 * scene and density from the game window and to install a GLFW character callback, then calls
 * render every frame, forwards mouse and key events, and finally calls onClose. Pointer positions
 * are multiplied by the scale read in init, so init must run before any render or input call.
 * Typed characters reach Compose text fields through the edit-command callback that
 * startInputMethod holds while a field is focused, and scroll input is stored and released
 * gradually by render.
 */
package dev.zalrebex.composite.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.text.input.BackspaceCommand
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import dev.zalrebex.composite.skia.LocalSkiaSurface
import dev.zalrebex.composite.skia.SkiaSurface
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.event.KeyEvent as AwtKeyEvent
import kotlin.math.pow
import kotlinx.coroutines.awaitCancellation
import net.minecraft.class_310
import net.minecraft.class_332
import org.jetbrains.skiko.currentNanoTime
import org.lwjgl.glfw.GLFW
import org.lwjgl.glfw.GLFWCharCallbackI

/**
 * Hosts a Compose scene inside a Minecraft screen.
 *
 * The owning screen forwards its lifecycle ([init], [render], [onClose])
 * and input events to this core.
 */
@OptIn(InternalComposeUiApi::class)
open class ComposeScreenCore(
    val content: @Composable () -> Unit,
) : PlatformContext by PlatformContext.Empty() {
    internal val minecraft = class_310.method_1551()
    private val surface = SkiaSurface()

    private val scene = CanvasLayersComposeScene(
        platformContext = this,
    )

    /**
     * Clipboard given to the composition; it exchanges plain text only, through the game's own
     * clipboard calls, and exposes a bare object as its native clipboard.
     */
    private val clipboard = object : Clipboard {
        override val nativeClipboard = Any()
        // Yields null when the game or its clipboard text is unavailable; otherwise the text is
        // wrapped in a StringSelection, so readers see a string-flavoured Transferable.
        override suspend fun getClipEntry(): ClipEntry? =
            minecraft?.field_1774?.method_1460()?.let { ClipEntry(StringSelection(it)) }

        @OptIn(ExperimentalComposeUiApi::class)
        override suspend fun setClipEntry(clipEntry: ClipEntry?) {
            val transferable = clipEntry?.nativeClipEntry as? Transferable
            val flavor = DataFlavor.stringFlavor
            // Entries that are null, not a Transferable, or lacking a string flavour are dropped
            // without error.
            if (transferable?.isDataFlavorSupported(flavor) != true) return
            val value: String = try {
                // Read where the entry is set, so that the game's clipboard is set on its thread.
                transferable.getTransferData(flavor) as? String
            } catch (_: Exception) {
                return
            } ?: return
            try {
                minecraft?.field_1774?.method_1455(value)
            } catch (e: Exception) {
                // Failures while setting the clipboard are ignored.
            }
        }
    }

    /**
     * Stays NaN until init reads the window scale, so positions computed before then are NaN.
     */
    private var scale = Float.NaN

    /**
     * Time of the previous render, used to size each scroll decay step.
     */
    private var lastScrollTime = currentNanoTime()

    init {
        // Every composable under content can read this surface and this clipboard through the two
        // composition locals.
        scene.setContent {
            CompositionLocalProvider(
                LocalSkiaSurface provides surface,
                LocalClipboard provides clipboard,
            ) {
                content()
            }
        }
    }

    /**
     * Scroll not yet delivered to the scene; mouseScrolled adds to it and render drains part of it
     * each frame.
     */
    private var scrollX = 0f
    private var scrollY = 0f

    /**
     * Set only while startInputMethod is suspended; the char callback and the backspace fallback
     * drop input while it is null.
     */
    private var onEditCommand: ((List<EditCommand>) -> Unit)? = null
    private var charCallback: GLFWCharCallbackI? = null

    override suspend fun startInputMethod(request: PlatformTextInputMethodRequest): Nothing {
        try {
            onEditCommand = request.onEditCommand
            // Suspends until the text input session is cancelled, so the finally block clears the
            // callback exactly when the session ends.
            awaitCancellation()
        } finally {
            onEditCommand = null
        }
    }

    /** One GLFW cursor per shape, made on first use and destroyed by onClose. */
    private val cursors = HashMap<Int, Long>()

    override fun setPointerIcon(pointerIcon: PointerIcon) {
        // Any pointer icon other than these three falls back to the arrow cursor.
        val cursor = when (pointerIcon) {
            PointerIcon.Hand -> GLFW.GLFW_HAND_CURSOR
            PointerIcon.Text -> GLFW.GLFW_IBEAM_CURSOR
            PointerIcon.Crosshair -> GLFW.GLFW_CROSSHAIR_CURSOR
            else -> GLFW.GLFW_ARROW_CURSOR
        }
        val window = minecraft?.method_22683()?.method_4490() ?: return
        // getOrPut creates each standard cursor once and reuses that handle on later calls, so
        // hover changes do not keep creating cursors.
        GLFW.glfwSetCursor(window, cursors.getOrPut(cursor) { GLFW.glfwCreateStandardCursor(cursor) })
    }

    fun init() {
        val window = minecraft.method_22683()
        surface.resize(window.method_4489(), window.method_4506())
        scale = window.method_4495().toFloat()
        scene.size = IntSize(window.method_4489(), window.method_4506())
        // Density is half the window scale, with a font scale of 1.25; for a scale of 2, one dp
        // maps to one pixel.
        scene.density = Density(scale * 0.5f, 1.25f)

        if (charCallback == null) {
            // glfwSetCharCallback returns the callback it replaces, so charCallback holds that
            // previous callback, which onClose puts back.
            charCallback = GLFW.glfwSetCharCallback(minecraft.method_22683().method_4490()) { handle, codepoint ->
                val e = onEditCommand ?: return@glfwSetCharCallback
                // Code points above 0xFFFF do not fit in one Char, so they are committed as their
                // surrogate pair.
                if (Character.isValidCodePoint(codepoint)) {
                    val str = String(Character.toChars(codepoint))
                    // Each code point is sent as one commit, with the cursor placed after the
                    // inserted text.
                    e(listOf(CommitTextCommand(str, 1)))
                } else {
                    throw IllegalArgumentException("Invalid Char code: $codepoint")
                }
            }
        }
    }

    fun onClose() {
        scene.close()
        // Reinstates the char callback that init replaced, so typed characters stop reaching this
        // scene.
        GLFW.glfwSetCharCallback(minecraft.method_22683().method_4490(), charCallback)
        // Frees the cursors that setPointerIcon created.
        cursors.values.forEach(GLFW::glfwDestroyCursor)
    }

    /**
     * A move event is sent every frame at the current mouse position, so hover state follows the
     * cursor without separate move callbacks.
     */
    fun render(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // process events in scene
        scene.sendPointerEvent(
            eventType = PointerEventType.Move,
            position = Offset(mouseX * scale, mouseY * scale),
        )

        // send scroll, decaying the accumulated amount over time
        val time = currentNanoTime()
        // Nanoseconds shifted right by 16 and multiplied by 0.001 give about 15.3 units per
        // second; a 16 ms frame gives 244 * 0.001 = 0.244.
        val deltaT = ((time - lastScrollTime) shr 16) * 0.001f
        lastScrollTime = time
        // The share of stored scroll sent now is 1 - 0.3^deltaT; for deltaT 0.244 that is about
        // 25%, so 10 stored units send about 2.5 and leave 7.5, and the remainder shrinks toward
        // zero without changing sign.
        val deltaX = scrollX - scrollX * 0.3f.pow(deltaT)
        val deltaY = scrollY - scrollY * 0.3f.pow(deltaT)
        // This scroll event is sent every frame, with a zero delta when nothing is stored.
        scene.sendPointerEvent(
            eventType = PointerEventType.Scroll,
            position = Offset(mouseX * scale, mouseY * scale),
            scrollDelta = Offset(deltaX * scale, deltaY * scale),
        )
        scrollX -= deltaX
        scrollY -= deltaY

        // render
        surface.render(guiGraphics) { canvas ->
            scene.render(canvas, time)
        }
    }

    /**
     * Press and release both return true, so the owning screen treats every click as consumed.
     */
    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        scene.sendPointerEvent(
            eventType = PointerEventType.Press,
            position = Offset((mouseX * scale).toFloat(), (mouseY * scale).toFloat()),
            button = PointerButton(button)
        )
        return true
    }

    fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        scene.sendPointerEvent(
            eventType = PointerEventType.Release,
            position = Offset((mouseX * scale).toFloat(), (mouseY * scale).toFloat()),
            button = PointerButton(button)
        )
        return true
    }

    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Scroll is only accumulated here, with the vertical sign flipped; render delivers it over
        // the following frames.
        this.scrollX += scrollX.toFloat()
        this.scrollY -= scrollY.toFloat()
        return true
    }

    /**
     * Only the four arrow keys are translated to AWT key codes; every other GLFW code is passed to
     * Key unchanged.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun keyEvent(type: KeyEventType, keyCode: Int, modifiers: Int) = KeyEvent(
        key = Key(
            when (keyCode) {
                GLFW.GLFW_KEY_RIGHT -> AwtKeyEvent.VK_RIGHT
                GLFW.GLFW_KEY_LEFT -> AwtKeyEvent.VK_LEFT
                GLFW.GLFW_KEY_DOWN -> AwtKeyEvent.VK_DOWN
                GLFW.GLFW_KEY_UP -> AwtKeyEvent.VK_UP
                else -> keyCode
            },
        ),
        type = type,
        isCtrlPressed = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0,
        isMetaPressed = (modifiers and GLFW.GLFW_MOD_SUPER) != 0,
        isAltPressed = (modifiers and GLFW.GLFW_MOD_ALT) != 0,
        isShiftPressed = (modifiers and GLFW.GLFW_MOD_SHIFT) != 0,
    )

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val result = scene.sendKeyEvent(
            keyEvent(KeyEventType.KeyDown, keyCode, modifiers),
        )
        // A backspace the scene ignores goes to the active text input as a BackspaceCommand and is
        // reported handled, even when no input is active.
        return if (result) true
        else if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            // unhandled backspace is passed to the active text input directly
            onEditCommand?.invoke(listOf(BackspaceCommand()))
            true
        } else {
            false
        }
    }

    /**
     * Key releases get no backspace fallback; the result is whatever the scene reports.
     */
    fun keyReleased(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        scene.sendKeyEvent(keyEvent(KeyEventType.KeyUp, keyCode, modifiers))
}
