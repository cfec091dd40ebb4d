/*
 * Shows a class_1799 inside an invisible Spacer by recording a drawing callback on the
 * LocalSkiaSurface each frame. The Spacer's layout fills the coordinates state and its hoverable
 * modifier feeds the interaction source, so the callback sees both. It shifts the graphics to the
 * Spacer's window position, converted by the GUI scale. It then scales a 16-unit icon to fit the
 * box and centres it. Nothing is recorded until the first layout has run.
 */
package dev.zalrebex.composite.component

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

import com.mojang.blaze3d.systems.RenderSystem

import dev.zalrebex.composite.skia.LocalSkiaSurface

import kotlinx.coroutines.isActive

import net.minecraft.class_1041
import net.minecraft.class_1799
import net.minecraft.class_310
import net.minecraft.class_332

import org.lwjgl.opengl.GL30

@Composable
fun Item(item: class_1799, modifier: Modifier = Modifier, decorations: Boolean = true, tooltip: Boolean = true) {
    val surface = LocalSkiaSurface.current
    // Stays null until onGloballyPositioned fires, and each new value is an effect key, so the
    // frame loop restarts with fresh coordinates.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val interaction = remember { MutableInteractionSource() }
    // Read through the delegate inside the frame callback, so hover changes take effect on the
    // next frame without restarting the loop.
    val hovered by interaction.collectIsHoveredAsState()
    val client: class_310 = class_310.method_1551()
    val window: class_1041 = client.method_22683()
    val guiScale = window.method_4495().toFloat()
    val inverseGuiScale = 1f / guiScale
    // Restarts when the layout, GUI scale, item or flags change, because the loop captures them.
    // Nothing is recorded until the first layout sets coordinates.
    LaunchedEffect(coordinates, guiScale, item, decorations, tooltip) {
        val coords = coordinates ?: return@LaunchedEffect
        while (isActive) {
            // Records one callback per frame until the effect is cancelled by a key change or by
            // leaving composition.
            withFrameNanos {
                // The callback returns when the coordinates are no longer attached, before any
                // graphics call is made.
                surface.record { graphics: class_332 ->
                    if (!coords.isAttached) return@record

                    val windowOffset = coords.positionInWindow()
                    val rect = coords.boundsInWindow()

                    val windowHeight = window.method_4506()

                    graphics.method_51448().method_22903()

                    // The window offset is in window pixels, and multiplying by inverseGuiScale
                    // turns it into the same GUI-scaled units as the box size below.
                    graphics.method_51448().method_46416(
                        windowOffset.x * inverseGuiScale,
                        windowOffset.y * inverseGuiScale,
                        0f
                    )

                    val iconSize = 16f

                    val boxW = coords.size.width * inverseGuiScale
                    val boxH = coords.size.height * inverseGuiScale
                    // The smaller ratio keeps the square inside the box. For example, a 64x32 px
                    // box at GUI scale 2 gives boxW 32 and boxH 16, so s = min(2, 1) = 1, offsetX
                    // = 8 and offsetY = 0.
                    val s = minOf(boxW / iconSize, boxH / iconSize)

                    val offsetX = (boxW - iconSize * s) / 2
                    val offsetY = (boxH - iconSize * s) / 2
                    graphics.method_51448().method_46416(offsetX, offsetY, 0f)
                    graphics.method_51448().method_22905(s, s, 1f)

                    // Clip to the item's bounds only when no scissor is already active
                    val scissorDisabled = !GL30.glIsEnabled(GL30.GL_SCISSOR_TEST)
                    if (scissorDisabled) {
                        // The scissor box uses the unscaled window pixels from boundsInWindow,
                        // truncated to Int, unlike the scaled translation above.
                        val wndX = rect.left.toInt()
                        // Y is flipped so it counts up from the bottom edge; top plus height
                        // equals bottom. With windowHeight 480, top 100 and bottom 140, wndY is
                        // 480 - 140 = 340.
                        val wndY = windowHeight - (rect.top + (rect.bottom - rect.top)).toInt()
                        val wndW = (rect.right - rect.left).toInt()
                        val wndH = (rect.bottom - rect.top).toInt()

                        RenderSystem.enableScissor(wndX, wndY, wndW, wndH)
                    }
                    graphics.method_51445(item, 0, 0)
                    // Only method_51445 runs inside this scissor; method_51431 is called after it
                    // is disabled.
                    if (scissorDisabled) RenderSystem.disableScissor()

                    if (decorations) graphics.method_51431(client.field_1772, item, 0, 0)

                    graphics.method_51448().method_22909()

                    if (tooltip && hovered) {
                        // Both mouse values are multiplied by inverseGuiScale and truncated, to
                        // match the scaled coordinate space.
                        val mouseX = (client.field_1729.method_1603() * inverseGuiScale).toInt()
                        val mouseY = (client.field_1729.method_1604() * inverseGuiScale).toInt()

                        graphics.method_51446(client.field_1772, item, mouseX, mouseY)
                        graphics.method_51452()
                    }
                }
            }
        }
    }

    // fillMaxSize makes the drawn area whatever space the caller's modifier allows. The Spacer
    // itself contributes only layout and hover input.
    Spacer(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates = it }
            .hoverable(interaction)
    )
}
