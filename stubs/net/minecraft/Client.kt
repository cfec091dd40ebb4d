// A plain stand-in for the game's client, window and input (intermediary names), not the game:
// a GLFW window with a current OpenGL context, its clipboard and its cursor.
package net.minecraft

import org.lwjgl.glfw.GLFW.*
import org.lwjgl.opengl.GL
import org.lwjgl.system.MemoryUtil.NULL

/** The game client; the last one created is the instance. */
class class_310(private val window: class_1041) {
    @JvmField val field_1774 = class_309(window)
    @JvmField val field_1772 = class_327()
    @JvmField val field_1729 = class_312(window)
    private val textureManager = class_1060()

    init {
        instance = this
    }

    fun method_22683() = window
    fun method_1531() = textureManager

    companion object {
        private lateinit var instance: class_310

        @JvmStatic
        fun method_1551() = instance
    }
}

/** The game window: [width] x [height] screen coordinates drawn at [guiScale] window pixels a GUI unit. */
class class_1041(width: Int, height: Int, private val guiScale: Double) {
    private val handle: Long

    init {
        check(glfwInit()) { "GLFW could not start" }
        handle = glfwCreateWindow(width, height, "Composite", NULL, NULL)
        check(handle != NULL) { "GLFW could not open a window" }
        glfwMakeContextCurrent(handle)
        GL.createCapabilities()
    }

    fun method_4490() = handle
    fun method_4489() = framebufferSize()[0]
    fun method_4506() = framebufferSize()[1]
    fun method_4495() = guiScale

    private fun framebufferSize(): IntArray {
        val width = IntArray(1)
        val height = IntArray(1)
        glfwGetFramebufferSize(handle, width, height)
        return intArrayOf(width[0], height[0])
    }
}

/** The keyboard, whose clipboard is the window's GLFW clipboard. */
class class_309(private val window: class_1041) {
    fun method_1460(): String = glfwGetClipboardString(window.method_4490()) ?: ""
    fun method_1455(text: String) = glfwSetClipboardString(window.method_4490(), text)
}

/** The mouse: the GLFW cursor position in window pixels. */
class class_312(private val window: class_1041) {
    fun method_1603() = cursor()[0]
    fun method_1604() = cursor()[1]

    private fun cursor(): DoubleArray {
        val x = DoubleArray(1)
        val y = DoubleArray(1)
        glfwGetCursorPos(window.method_4490(), x, y)
        return doubleArrayOf(x[0], y[0])
    }
}

/** The text renderer, only handed along to the draw context. */
class class_327
