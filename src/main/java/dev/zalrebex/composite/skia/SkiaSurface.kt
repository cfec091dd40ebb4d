package dev.zalrebex.composite.skia

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.asComposeCanvas
import net.minecraft.class_332
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.FramebufferFormat
import org.jetbrains.skia.Surface
import org.jetbrains.skia.SurfaceColorFormat
import org.jetbrains.skia.SurfaceOrigin
import org.lwjgl.opengl.GL33.*

/** The [SkiaSurface] that the hosted content draws through. */
val LocalSkiaSurface = staticCompositionLocalOf<SkiaSurface> { error("No SkiaSurface provided") }

/**
 * Draws Compose with Skia into the framebuffer that the game draws into, on the game's current
 * OpenGL context, then replays the game draws that components recorded during the frame.
 */
class SkiaSurface {
    private var context: DirectContext? = null
    private var target: BackendRenderTarget? = null
    private var surface: Surface? = null
    private val recorded = ArrayList<(class_332) -> Unit>()

    /** Makes the Skia surface over the bound framebuffer, [width] x [height] window pixels. */
    fun resize(width: Int, height: Int) {
        surface?.close()
        target?.close()
        val context = context ?: DirectContext.makeGL().also { context = it }
        val framebuffer = glGetInteger(GL_FRAMEBUFFER_BINDING)
        val target = BackendRenderTarget.makeGL(width, height, 0, 8, framebuffer, FramebufferFormat.GR_GL_RGBA8)
        this.target = target
        surface = Surface.makeFromBackendRenderTarget(
            context, target, SurfaceOrigin.BOTTOM_LEFT, SurfaceColorFormat.RGBA_8888, ColorSpace.sRGB,
        )
    }

    /**
     * Draws [block] on the surface, puts the game's GL state back, then runs the recorded draws
     * with [graphics] in the order they came and drops them.
     */
    fun render(graphics: class_332, block: (Canvas) -> Unit) {
        val context = context ?: return
        val surface = surface ?: return
        val state = GlState()
        context.resetGLAll()
        block(surface.canvas.asComposeCanvas())
        context.flushAndSubmit(surface)
        state.restore()
        recorded.forEach { it(graphics) }
        recorded.clear()
    }

    /** Queues [block] to draw with the game's draw context after the next Skia frame. */
    fun record(block: (class_332) -> Unit) {
        recorded += block
    }
}

/** The GL state that Skia changes and the game's draws rely on. */
private class GlState {
    private val program = glGetInteger(GL_CURRENT_PROGRAM)
    private val vertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING)
    private val arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING)
    private val activeTexture = glGetInteger(GL_ACTIVE_TEXTURE)
    private val texture = glGetInteger(GL_TEXTURE_BINDING_2D)
    private val scissorBox = IntArray(4).also { glGetIntegerv(GL_SCISSOR_BOX, it) }
    private val blendFunc = intArrayOf(GL_BLEND_SRC_RGB, GL_BLEND_DST_RGB, GL_BLEND_SRC_ALPHA, GL_BLEND_DST_ALPHA)
        .map { glGetInteger(it) }
    private val unpackAlignment = glGetInteger(GL_UNPACK_ALIGNMENT)
    private val enabled = intArrayOf(GL_SCISSOR_TEST, GL_STENCIL_TEST, GL_BLEND).associateWith { glIsEnabled(it) }

    fun restore() {
        glUseProgram(program)
        glBindVertexArray(vertexArray)
        glBindBuffer(GL_ARRAY_BUFFER, arrayBuffer)
        glActiveTexture(activeTexture)
        glBindTexture(GL_TEXTURE_2D, texture)
        glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3])
        glBlendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3])
        glPixelStorei(GL_UNPACK_ALIGNMENT, unpackAlignment)
        enabled.forEach { (cap, on) -> if (on) glEnable(cap) else glDisable(cap) }
    }
}
