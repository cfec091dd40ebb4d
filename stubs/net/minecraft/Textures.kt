// A plain stand-in for the game's identifiers, textures and texture manager, not the game.
package net.minecraft

import java.io.File
import javax.imageio.ImageIO
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11.*

/** An identifier, namespace and path. */
data class class_2960(val namespace: String, val path: String)

/** A GL texture loaded from [image], its pixels sampled as they are. */
class class_1044(image: File) {
    private val id = glGenTextures()

    init {
        val picture = ImageIO.read(image)
        val pixels = BufferUtils.createByteBuffer(picture.width * picture.height * 4)
        for (y in 0 until picture.height) for (x in 0 until picture.width) {
            val argb = picture.getRGB(x, y)
            pixels.put((argb shr 16).toByte()).put((argb shr 8).toByte()).put(argb.toByte()).put((argb ushr 24).toByte())
        }
        pixels.flip()
        glBindTexture(GL_TEXTURE_2D, id)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, picture.width, picture.height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
    }

    fun method_4624() = id
}

/** The texture manager: textures registered under identifiers. */
class class_1060 {
    private val textures = HashMap<class_2960, class_1044>()

    fun method_4616(id: class_2960, texture: class_1044) {
        textures[id] = texture
    }

    fun method_4619(id: class_2960): class_1044? = textures[id]
}
