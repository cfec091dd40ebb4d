/*
 * Opens ComposeScreenCore screens on one shared window and client, feeds them frames and input the
 * way the example does, and checks the results by reading back framebuffer pixels or the content's
 * own state. The companion object builds the window, client and texture once, so all tests share
 * one GL context and one texture registry. Each test opens its own screen with open, which calls
 * init, renders frames before sending input, and calls onClose at the end. Pixel checks compare
 * against GAME, the colour that frames clears to, to tell where content drew and where the game
 * frame still shows.
 */
package dev.zalrebex.composite

import androidx.compose.foundation.*
import androidx.compose.foundation.interaction.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.*
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import dev.zalrebex.composite.component.Item
import dev.zalrebex.composite.component.Texture
import dev.zalrebex.composite.core.ComposeScreenCore
import dev.zalrebex.composite.example.PLACEHOLDER
import java.io.File
import net.minecraft.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.opengl.GL12.*

/** Each job through ComposeScreenCore, joined as the example joins it, on the stand-in game. */
class ComposeScreenCoreTest {
    companion object {
        /**
         * At GUI scale 2 the 400 x 300 window is 200 x 150 GUI units, so the default mouse of 199,
         * 149 in frames sits in the bottom-right unit, away from most test content.
         */
        val window = class_1041(400, 300, 2.0)
        val client = class_310(window)
        val handle = window.method_4490()
        val placeholder = class_1044(File("example/placeholder.png"))
            .also { client.method_1531().method_4616(PLACEHOLDER, it) }
        /**
         * GAME is the clear colour used by frames: 0.0625 x 255 rounds to 0x10, 0.125 x 255 to
         * 0x20 and 0.1875 x 255 to 0x30.
         */
        const val GAME = 0x102030
        const val RED = 0xFF0000
    }

    private fun open(content: @Composable () -> Unit) = ComposeScreenCore(content).also { it.init() }

    /** Renders [count] frames over the game's frame, the mouse at [mouseX], [mouseY] GUI units. */
    private fun ComposeScreenCore.frames(count: Int = 4, mouseX: Int = 199, mouseY: Int = 149) = repeat(count) {
        // Scissor is turned off first so the clear covers the whole window even if a previous draw
        // left a scissor on.
        glDisable(GL_SCISSOR_TEST)
        glClearColor(0.0625f, 0.125f, 0.1875f, 1f)
        glClear(GL_COLOR_BUFFER_BIT or GL_STENCIL_BUFFER_BIT)
        render(class_332(), mouseX, mouseY, 0f)
        // Frames are at least 20 ms apart in wall time; the scroll test relies on enough of them
        // passing for the sent scroll to add up.
        Thread.sleep(20)
    }

    /** The colour at window pixel [x], [y], counted from the top left, as 0xRRGGBB. */
    private fun pixel(x: Int, y: Int): Int {
        val argb = IntArray(1)
        // GL reads rows from the bottom, so y is flipped: at a height of 300, top row 0 is GL row
        // 299. BGRA with 8_8_8_8_REV packs the pixel as 0xAARRGGBB, and the mask drops the alpha.
        glReadPixels(x, window.method_4506() - 1 - y, 1, 1, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, argb)
        return argb[0] and 0xFFFFFF
    }

    /** Hands [text] to the window's char callback, as GLFW does for typed characters. */
    private fun type(text: String) {
        // GLFW returns the current callback only when a new one is set, so it is taken out and put
        // straight back; the one invoked is whatever is installed now, the screen's while open or
        // the game's after onClose.
        val callback = glfwSetCharCallback(handle, null)
        glfwSetCharCallback(handle, callback)
        text.codePoints().forEach { callback!!.invoke(handle, it) }
    }

    /** A modifier whose node takes the focus once it is composed. */
    @Composable
    private fun focused(): Modifier {
        val focus = remember { FocusRequester() }
        // The effect runs once, after the first composition, so focus lands only after a frame,
        // which is why tests render frames before sending keys or characters.
        LaunchedEffect(Unit) { focus.requestFocus() }
        return Modifier.focusRequester(focus)
    }

    @Composable
    private fun FocusedField(value: MutableState<TextFieldValue>) =
        BasicTextField(value.value, { value.value = it }, Modifier.size(200.dp, 40.dp).then(focused()))

    @Test
    fun contentIsDrawnOverTheGameFrameAtTheWindowSize() {
        val screen = open {
            Box(Modifier.fillMaxSize()) {
                Box(Modifier.size(100.dp).background(Color.Red))
                Box(Modifier.size(10.dp).background(Color.Green).align(Alignment.BottomEnd))
            }
        }
        screen.frames()
        // GUI scale 2 gives a density of 1, so 100.dp is 100 window pixels.
        assertEquals(RED, pixel(95, 95))
        // Just right of the 100-pixel red box the game colour still shows, so the content leaves
        // its unpainted area see-through.
        assertEquals(GAME, pixel(105, 50))
        // The 10 dp green box is aligned to the bottom end, so window pixel 395, 295 lies inside
        // it.
        assertEquals(0x00FF00, pixel(395, 295))
        screen.onClose()
    }

    @Test
    fun clickAndHoverReachThePointer() {
        var clicks = 0
        var hovered = false
        val screen = open {
            val interaction = remember { MutableInteractionSource() }
            // Reassigned on each recomposition, so hovered follows the latest hover state.
            hovered = interaction.collectIsHoveredAsState().value
            Box(Modifier.size(100.dp).hoverable(interaction).clickable { clicks++ })
        }
        screen.frames()
        // 25, 25 GUI units are 50, 50 pixels, inside the 100-pixel box; the earlier frames at the
        // default corner make this a move into the box.
        screen.frames(mouseX = 25, mouseY = 25)
        assertTrue(hovered)
        screen.mouseClicked(25.0, 25.0, 0)
        screen.mouseReleased(25.0, 25.0, 0)
        // 75 GUI units are 150 pixels, outside the box, so hover ends and the second click misses.
        screen.frames(mouseX = 75, mouseY = 25)
        assertEquals(1, clicks)
        assertFalse(hovered)
        screen.mouseClicked(75.0, 25.0, 0)
        screen.mouseReleased(75.0, 25.0, 0)
        screen.frames(mouseX = 75, mouseY = 25)
        assertEquals(1, clicks)
        screen.onClose()
    }

    @Test
    fun scrollIsSentOverFramesAndAddsUpToWhatWasReceived() {
        var sent = Offset.Zero
        val scroll = ScrollState(0)
        val screen = open {
            val sum = Modifier.onPointerEvent(PointerEventType.Scroll) { sent += it.changes.first().scrollDelta }
            Column(Modifier.size(100.dp).then(sum).verticalScroll(scroll)) { Box(Modifier.size(100.dp, 1000.dp)) }
        }
        screen.frames(mouseX = 25, mouseY = 25)
        // At scale 2, a horizontal 1 becomes 2 pixels and a vertical -2 becomes +4 pixels, the
        // totals asserted below.
        screen.mouseScrolled(25.0, 25.0, 1.0, -2.0)
        screen.frames(count = 1, mouseX = 25, mouseY = 25)
        // Scroll is stored in GUI units with the vertical sign flipped; the scene takes pixels.
        assertTrue(sent.x > 0f && sent.x < 2f && sent.y > 0f && sent.y < 4f, "$sent")
        screen.frames(count = 80, mouseX = 25, mouseY = 25)
        assertEquals(2f, sent.x, 1e-3f)
        assertEquals(4f, sent.y, 1e-3f)
        assertTrue(scroll.value > 0)
        screen.onClose()
    }

    @Test
    fun keysReachTheContentWithModifiersAndArrowsMapped() {
        val events = mutableListOf<KeyEvent>()
        val screen = open { Box(Modifier.size(10.dp).then(focused()).onKeyEvent { events += it; true }.focusable()) }
        screen.frames()
        assertTrue(screen.keyPressed(GLFW_KEY_A, 0, GLFW_MOD_CONTROL or GLFW_MOD_SHIFT))
        // The release carries only Alt, so each event's modifiers come from its own call and not
        // from the earlier press.
        assertTrue(screen.keyReleased(GLFW_KEY_A, 0, GLFW_MOD_ALT))
        assertEquals(listOf(Key.A to KeyEventType.KeyDown, Key.A to KeyEventType.KeyUp), events.map { it.key to it.type })
        assertTrue(events[0].isCtrlPressed && events[0].isShiftPressed && !events[0].isAltPressed)
        assertTrue(events[1].isAltPressed && !events[1].isCtrlPressed)
        events.clear()
        listOf(GLFW_KEY_LEFT, GLFW_KEY_RIGHT, GLFW_KEY_UP, GLFW_KEY_DOWN).forEach { screen.keyPressed(it, 0, 0) }
        assertEquals(listOf(Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown), events.map { it.key })
        screen.onClose()
    }

    @Test
    fun unhandledBackspaceEditsTheActiveInput() {
        val screen = open {}
        screen.frames()
        // Backspace is reported handled even with no field; F1, which nothing consumes, is not.
        assertTrue(screen.keyPressed(GLFW_KEY_BACKSPACE, 0, 0), "Backspace counts as handled with no input")
        assertFalse(screen.keyPressed(GLFW_KEY_F1, 0, 0))
        screen.onClose()

        // The cursor is at offset 3, the end of "abc", so backspace removes the c.
        val text = mutableStateOf(TextFieldValue("abc", TextRange(3)))
        val field = open { FocusedField(text) }
        field.frames()
        assertTrue(field.keyPressed(GLFW_KEY_BACKSPACE, 0, 0))
        field.frames()
        assertEquals("ab", text.value.text)
        field.onClose()
    }

    @Test
    fun typedCharactersGoIntoTheFocusedFieldUntilOnClosePutsBackTheGameCallback() {
        val game = StringBuilder()
        glfwSetCharCallback(handle) { _, codepoint -> game.appendCodePoint(codepoint) }
        val text = mutableStateOf(TextFieldValue(""))
        val screen = open { FocusedField(text) }
        // A second init comes before the first frame; the final assertion shows that the game's
        // callback still returns after onClose.
        screen.init()
        screen.frames()
        // Includes a non-ASCII letter and a surrogate pair; type sends the pair as one code point
        // above 0xFFFF, and the field stores it as two chars.
        type("hé!\uD835\uDC00")
        screen.frames()
        screen.onClose()
        type("b")
        assertEquals("hé!\uD835\uDC00", text.value.text)
        assertEquals("b", game.toString())
        glfwSetCharCallback(handle, null)?.free()
    }

    @Test
    fun copyAndPasteGoThroughTheGameClipboard() {
        val keyboard = client.field_1774
        val text = mutableStateOf(TextFieldValue("hello"))
        val screen = open { FocusedField(text) }
        screen.frames()
        // A frame after Ctrl+A lets the select-all take effect before Ctrl+C; the copy is then
        // read back with no frame in between.
        screen.keyPressed(GLFW_KEY_A, 0, GLFW_MOD_CONTROL)
        screen.frames()
        screen.keyPressed(GLFW_KEY_C, 0, GLFW_MOD_CONTROL)
        assertEquals("hello", keyboard.method_1460())

        keyboard.method_1455("XY")
        screen.keyPressed(GLFW_KEY_V, 0, GLFW_MOD_CONTROL)
        // The whole of "hello" is still selected, so the paste replaces it entirely with "XY".
        screen.frames()
        assertEquals("XY", text.value.text)
        screen.onClose()
    }

    @Test
    fun itemIsFittedAndCentredWithDecorationsAndTooltip() {
        val stack = mutableStateOf(class_1799(0xFFFF0000.toInt(), 2))
        val screen = open {
            // Unbounded wrapContentHeight lets both 32 dp rows measure in full, 64 pixels in all,
            // while the clip cuts at 48.
            Column(Modifier.height(48.dp).clipToBounds().wrapContentHeight(Alignment.Top, true)) {
                Item(stack.value, Modifier.size(64.dp, 32.dp))
                Item(class_1799(0xFF0000FF.toInt()), Modifier.size(32.dp), decorations = false, tooltip = false)
            }
        }
        screen.frames()
        // 64 x 32 pixels are 32 x 16 GUI units: the 16-unit icon keeps scale 1 and is centred.
        assertEquals(GAME, pixel(12, 4))
        assertEquals(RED, pixel(20, 4))
        assertEquals(GAME, pixel(52, 4))
        // The marker fills 6 units from icon offset 10, 10, pixels 36 to 48 across and 20 to 32
        // down, which contains 44, 28.
        assertEquals(0xFFFFFF, pixel(44, 28), "the count marker")
        // The clipped item keeps its full size and is cut where it is clipped.
        assertEquals(0x0000FF, pixel(4, 40))
        assertFalse(glIsEnabled(GL_SCISSOR_TEST))

        // The GLFW cursor and the render mouse are set to the same spot, since 30, 10 pixels are
        // 15, 5 GUI units.
        glfwSetCursorPos(handle, 30.0, 10.0)
        screen.frames(mouseX = 15, mouseY = 5)
        assertEquals(0x301040, pixel(34, 14), "the tooltip at the mouse")
        stack.value = class_1799(0xFF00FF00.toInt())
        screen.frames()
        assertEquals(0x00FF00, pixel(20, 4), "a new stack")
        screen.onClose()
    }

    @Test
    fun itemAndTextureLeaveAnOuterScissorInPlace() {
        val screen = open {
            Row { Item(class_1799(0xFFFF0000.toInt()), Modifier.size(32.dp)); Texture(placeholder, Modifier.size(8.dp)) }
        }
        screen.frames()
        glClear(GL_COLOR_BUFFER_BIT)
        glEnable(GL_SCISSOR_TEST)
        // GL counts the scissor from the bottom left, so y = height - 32 with a width of 16 and a
        // height of 32 keeps only the top-left 16 x 32 pixels.
        glScissor(0, window.method_4506() - 32, 16, 32)
        screen.render(class_332(), 199, 149, 0f)
        assertTrue(glIsEnabled(GL_SCISSOR_TEST))
        val box = IntArray(4)
        glGetIntegerv(GL_SCISSOR_BOX, box)
        // After render the outer scissor is still enabled and its box is unchanged.
        assertEquals(listOf(0, window.method_4506() - 32, 16, 32), box.toList())
        glDisable(GL_SCISSOR_TEST)
        // The 32-pixel item drew only inside the 16-pixel-wide scissor: 8, 8 shows it, and 24, 8
        // shows the game colour.
        assertEquals(RED, pixel(8, 8))
        assertEquals(GAME, pixel(24, 8))
        screen.onClose()
    }

    @Test
    fun textureRegionFillsTheBounds() {
        val u = mutableStateOf(0.5f)
        val screen = open {
            // The 40 dp textures are clipped to the 30 dp row, so only their top 30 pixels show.
            Row(Modifier.height(30.dp).clipToBounds().wrapContentHeight(Alignment.Top, true)) {
                Texture(PLACEHOLDER, Modifier.size(40.dp), u = u.value, w = 0.5f, h = 0.5f)
                Texture(placeholder, Modifier.size(40.dp))
            }
        }
        screen.frames()
        // The first box shows the 0.5 x 0.5 region from u 0.5 stretched over 40 pixels, and 2, 2
        // and 37, 27 read the same colour; the second box, from x 40, shows the whole image, with
        // other colours at its corners.
        assertEquals(0x30C040, pixel(2, 2))
        assertEquals(0x30C040, pixel(37, 27))
        assertEquals(0xE03030, pixel(45, 5))
        assertEquals(0x30C040, pixel(75, 5))
        assertEquals(0xE03030, pixel(45, 17))
        assertEquals(0xE0D030, pixel(75, 25))
        u.value = 0f
        screen.frames()
        // With u at 0, pixel 2, 2 now reads the colour that the whole image shows at 45, 5.
        assertEquals(0xE03030, pixel(2, 2), "a new region")
        screen.onClose()
    }
}

