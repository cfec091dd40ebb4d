package dev.zalrebex.composite.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

import com.mojang.blaze3d.systems.RenderSystem

import dev.zalrebex.composite.skia.LocalSkiaSurface

import kotlinx.coroutines.isActive

import net.minecraft.class_1044
import net.minecraft.class_286
import net.minecraft.class_289
import net.minecraft.class_290
import net.minecraft.class_293
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_757

import org.lwjgl.opengl.GL30

/**
 * A component that renders the texture registered under [texture].
 * [u], [v], [w] and [h] select the portion of the texture that is drawn.
 */
@Composable
fun Texture(
    texture: class_2960,
    modifier: Modifier = Modifier,
    u: Float = 0f,
    v: Float = 0f,
    w: Float = 1f,
    h: Float = 1f,
) {
    // The !! throws if the lookup returns null.
    val tex = class_310.method_1551().method_1531().method_4619(texture)!!
    Texture(tex, modifier, u, v, w, h)
}

/**
 * A component that renders [texture].
 * [u], [v], [w] and [h] select the portion of the texture that is drawn.
 */
@Composable
fun Texture(
    texture: class_1044,
    modifier: Modifier = Modifier,
    u: Float = 0f,
    v: Float = 0f,
    w: Float = 1f,
    h: Float = 1f,
) {
    val skiaSurface = LocalSkiaSurface.current
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val client = class_310.method_1551()
    val window = client.method_22683()
    val guiScale = window.method_4495().toFloat()
    // Layout bounds are in window pixels. Dividing by the GUI scale gives drawing units, so a
    // width of 200 at scale 2 becomes 100.
    val guiRescale = 1f / guiScale

    // The loop restarts whenever the coordinates, GUI scale, texture or region change. It stays
    // idle until the first layout pass provides coordinates.
    LaunchedEffect(coords.value, guiScale, texture, u, v, w, h) {
        val lc = coords.value ?: return@LaunchedEffect
        while (isActive) {
            withFrameNanos {
                skiaSurface.record { ctx ->
                    if (!lc.isAttached) return@record

                    val pos = lc.positionInWindow()
                    val bounds = lc.boundsInWindow()
                    val windowHeight = window.method_4506()
                    val x = bounds.left.toInt()
                    // GL scissor coordinates count from the bottom edge, so the bottom of the
                    // bounds is flipped. For example, with a window height of 600, top 100 and
                    // height 50, y is 450.
                    val y = windowHeight - (bounds.top + bounds.height).toInt()
                    val width = bounds.width.toInt()
                    val height = bounds.height.toInt()

                    val outerBox = IntArray(4).also { GL30.glGetIntegerv(GL30.GL_SCISSOR_BOX, it) }
                    GL30.glScissor(x, y, width, height)

                    ctx.method_51448().method_22903()
                    val scaledWidth = lc.size.width * guiRescale
                    val scaledHeight = lc.size.height * guiRescale
                    val scaledX = pos.x * guiRescale
                    val scaledY = pos.y * guiRescale

                    ctx.method_51448().method_46416(scaledX, scaledY, 0f)

                    RenderSystem.setShaderTexture(0, texture.method_4624())
                    RenderSystem.setShader { class_757.method_34542() }
                    val mat = ctx.method_51448().method_23760().method_23761()
                    val buf = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585)
                    // The vertices use v + h for the bottom edge and v for the top edge.
                    buf.method_22918(mat, 0f, scaledHeight, 0f).method_22913(u, v + h)
                    buf.method_22918(mat, scaledWidth, scaledHeight, 0f).method_22913(u + w, v + h)
                    buf.method_22918(mat, scaledWidth, 0f, 0f).method_22913(u + w, v)
                    buf.method_22918(mat, 0f, 0f, 0f).method_22913(u, v)

                    // The scissor is enabled and disabled here only when it was off beforehand, so
                    // a scissor that is already active stays on after drawing, its box put back.
                    val scissorDisabled = !GL30.glIsEnabled(GL30.GL_SCISSOR_TEST)
                    if (scissorDisabled) {
                        RenderSystem.enableScissor(x, y, width, height)
                    }
                    class_286.method_43433(buf.method_60800())
                    if (scissorDisabled) {
                        RenderSystem.disableScissor()
                    }
                    GL30.glScissor(outerBox[0], outerBox[1], outerBox[2], outerBox[3])

                    ctx.method_51448().method_22909()
                }
            }
        }
    }
    Spacer(modifier.fillMaxSize().onGloballyPositioned {
        coords.value = it
    })
}
