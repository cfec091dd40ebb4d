// A plain stand-in for the game's GUI drawing, not the game: the draw context draws solid
// placeholders where the game would draw items and tooltips, and the tessellator draws textured
// quads with the render system's shader and texture, all under the GUI projection (y down).
package net.minecraft

import com.mojang.blaze3d.systems.RenderSystem
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL20.*

/** An item stack, drawn as a square of [color] (ARGB); [count] above one shows a marker. */
class class_1799(val color: Int, val count: Int = 1)

/** The draw context of one frame. */
class class_332 {
    private val matrices = class_4587()

    fun method_51448() = matrices

    fun method_51445(stack: class_1799, x: Int, y: Int) = fill(stack.color, x, y, 16, 16)

    fun method_51431(textRenderer: class_327, stack: class_1799, x: Int, y: Int) {
        if (stack.count > 1) fill(0xFFFFFFFF.toInt(), x + 10, y + 10, 6, 6)
    }

    fun method_51446(textRenderer: class_327, stack: class_1799, x: Int, y: Int) = fill(0xFF301040.toInt(), x, y, 48, 16)

    /** Draws are made at once, so there is nothing left to flush. */
    fun method_51452() {}

    private fun fill(argb: Int, x: Int, y: Int, width: Int, height: Int) {
        glUseProgram(0)
        loadMatrices(matrices.method_23760().method_23761())
        glColor4ub((argb shr 16).toByte(), (argb shr 8).toByte(), argb.toByte(), (argb ushr 24).toByte())
        glBegin(GL_QUADS)
        glVertex2f(x.toFloat(), y.toFloat())
        glVertex2f(x.toFloat(), (y + height).toFloat())
        glVertex2f((x + width).toFloat(), (y + height).toFloat())
        glVertex2f((x + width).toFloat(), y.toFloat())
        glEnd()
    }
}

/** Loads the GUI projection, window pixels divided by the GUI scale, and [modelView]. */
private fun loadMatrices(modelView: Matrix4f) {
    val window = class_310.method_1551().method_22683()
    val scale = window.method_4495().toFloat()
    glMatrixMode(GL_PROJECTION)
    glLoadMatrixf(Matrix4f().setOrtho(0f, window.method_4489() / scale, window.method_4506() / scale, 0f, -1000f, 1000f).get(FloatArray(16)))
    glMatrixMode(GL_MODELVIEW)
    glLoadMatrixf(modelView.get(FloatArray(16)))
}

/** A matrix stack. */
class class_4587 {
    private val entries = ArrayDeque(listOf(Entry(Matrix4f())))

    fun method_22903() = entries.addLast(Entry(Matrix4f(entries.last().matrix)))
    fun method_22909() = entries.removeLast()
    fun method_46416(x: Float, y: Float, z: Float) = entries.last().matrix.translate(x, y, z)
    fun method_22905(x: Float, y: Float, z: Float) = entries.last().matrix.scale(x, y, z)
    fun method_23760() = entries.last()

    class Entry(val matrix: Matrix4f) {
        fun method_23761() = matrix
    }
}

/** A vertex format; [class_5596] lists the draw modes. */
class class_293 {
    enum class class_5596(val glMode: Int) { field_27382(GL_QUADS) }
}

/** Vertex formats: [field_1585] is position and texture. */
object class_290 {
    val field_1585 = class_293()
}

/** The tessellator, which begins buffer builders. */
object class_289 {
    fun method_1348() = this
    fun method_60827(mode: class_293.class_5596, format: class_293) = class_287(mode)
}

/** A buffer builder of position and texture vertices; ending it gives it back, built. */
class class_287(val mode: class_293.class_5596) {
    val vertices = ArrayList<Float>()

    fun method_22918(matrix: Matrix4f, x: Float, y: Float, z: Float) = apply {
        val position = matrix.transformPosition(Vector3f(x, y, z))
        vertices += listOf(position.x, position.y, position.z)
    }

    fun method_22913(u: Float, v: Float) = apply { vertices += listOf(u, v) }
    fun method_60800() = this
}

/** The buffer renderer: draws a built buffer with the render system's shader and texture 0. */
object class_286 {
    fun method_43433(built: class_287) {
        glUseProgram(RenderSystem.getShader())
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, RenderSystem.getShaderTexture(0))
        loadMatrices(Matrix4f())
        glBegin(built.mode.glMode)
        for (i in built.vertices.indices step 5) {
            glTexCoord2f(built.vertices[i + 3], built.vertices[i + 4])
            glVertex3f(built.vertices[i], built.vertices[i + 1], built.vertices[i + 2])
        }
        glEnd()
        glUseProgram(0)
    }
}

/** Shaders: [method_34542] is the position and texture program. */
object class_757 {
    private val positionTexture by lazy {
        val program = glCreateProgram()
        listOf(
            GL_VERTEX_SHADER to "#version 120\nvarying vec2 uv;\nvoid main() { uv = gl_MultiTexCoord0.xy; gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex; }",
            GL_FRAGMENT_SHADER to "#version 120\nuniform sampler2D tex;\nvarying vec2 uv;\nvoid main() { gl_FragColor = texture2D(tex, uv); }",
        ).forEach { (type, source) ->
            val shader = glCreateShader(type)
            glShaderSource(shader, source)
            glCompileShader(shader)
            glAttachShader(program, shader)
        }
        glLinkProgram(program)
        check(glGetProgrami(program, GL_LINK_STATUS) == GL_TRUE) { glGetProgramInfoLog(program) }
        program
    }

    fun method_34542() = positionTexture
}
