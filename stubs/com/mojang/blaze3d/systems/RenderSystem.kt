// A plain stand-in for the game's render system, not the game: the GL scissor, and the shader and
// textures that the buffer renderer draws with.
package com.mojang.blaze3d.systems

import org.lwjgl.opengl.GL11.*

object RenderSystem {
    private var shader: () -> Int = { 0 }
    private val shaderTextures = IntArray(12)

    /** Clips to [width] x [height] window pixels from [x], [y], counted from the bottom left. */
    fun enableScissor(x: Int, y: Int, width: Int, height: Int) {
        glEnable(GL_SCISSOR_TEST)
        glScissor(x, y, width, height)
    }

    fun disableScissor() = glDisable(GL_SCISSOR_TEST)

    fun setShaderTexture(unit: Int, texture: Int) {
        shaderTextures[unit] = texture
    }

    fun getShaderTexture(unit: Int) = shaderTextures[unit]

    /** [supplier] gives the GL program to draw with. */
    fun setShader(supplier: () -> Int) {
        shader = supplier
    }

    fun getShader() = shader()
}
