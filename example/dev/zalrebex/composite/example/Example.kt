// The example plays the game's part with the stand-in in stubs/: it opens the window, acts as a
// screen that owns a ComposeScreenCore, and hands it the window's input and frames until Escape
// is pressed or the window closes.
package dev.zalrebex.composite.example

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import dev.zalrebex.composite.component.Item
import dev.zalrebex.composite.component.Texture
import dev.zalrebex.composite.core.ComposeScreenCore
import java.io.File
import net.minecraft.*
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.opengl.GL11.*

val PLACEHOLDER = class_2960("example", "placeholder")

/**
 * Row n of the list shows stacks[n % 4], so rows 1, 5 and 9 all get the stack of 16.
 */
private val stacks = listOf(
    class_1799(0xFFD04040.toInt()),
    class_1799(0xFF40B050.toInt(), 16),
    class_1799(0xFF4060D0.toInt()),
    class_1799(0xFFE0C030.toInt(), 64),
)

fun main() {
    // Creating the window makes its GL context current, which the texture load and every later GL
    // call need, so it comes first.
    val window = class_1041(854, 480, 2.0)
    val client = class_310(window)
    val handle = window.method_4490()
    // The path is relative to the working directory. The texture is registered under PLACEHOLDER,
    // so the content can draw it both by identifier and by object.
    val placeholder = class_1044(File("example/placeholder.png"))
    client.method_1531().method_4616(PLACEHOLDER, placeholder)
    // The game's own char callback, there before the screen opens.
    glfwSetCharCallback(handle) { _, codepoint -> println("The game got the character $codepoint") }

    // The screen is opened after the game's char callback is set; the test suite shows onClose
    // putting that callback back.
    val screen = ComposeScreenCore { Example(placeholder) }
    screen.init()
    var mouseX = 0.0
    var mouseY = 0.0
    glfwSetCursorPosCallback(handle) { _, x, y ->
        mouseX = x / window.method_4495()
        mouseY = y / window.method_4495()
    }
    glfwSetMouseButtonCallback(handle) { _, button, action, _ ->
        if (action == GLFW_PRESS) screen.mouseClicked(mouseX, mouseY, button)
        else screen.mouseReleased(mouseX, mouseY, button)
    }
    glfwSetScrollCallback(handle) { _, x, y -> screen.mouseScrolled(mouseX, mouseY, x, y) }
    glfwSetKeyCallback(handle) { _, key, scanCode, action, modifiers ->
        when {
            // Escape is checked before the action, so its press and release both close the window
            // and never reach the screen.
            key == GLFW_KEY_ESCAPE -> glfwSetWindowShouldClose(handle, true)
            // Repeats are not releases, so they go to keyPressed.
            action == GLFW_RELEASE -> screen.keyReleased(key, scanCode, modifiers)
            else -> screen.keyPressed(key, scanCode, modifiers)
        }
    }
    glfwSetFramebufferSizeCallback(handle) { _, width, height ->
        glViewport(0, 0, width, height)
        // init runs again after each resize, the same call made at startup.
        screen.init()
    }

    while (!glfwWindowShouldClose(handle)) {
        glClearColor(0.1f, 0.1f, 0.15f, 1f)
        // The Skia surface is made with 8 stencil bits, so the stencil is cleared along with the
        // colour each frame.
        glClear(GL_COLOR_BUFFER_BIT or GL_STENCIL_BUFFER_BIT)
        // A new draw context is made each frame, and the mouse is truncated to whole GUI units.
        screen.render(class_332(), mouseX.toInt(), mouseY.toInt(), 0f)
        glfwSwapBuffers(handle)
        // Polling after the swap runs the callbacks above between frames, never during render.
        glfwPollEvents()
    }
    // onClose runs before glfwTerminate, while the window and its context still exist.
    screen.onClose()
    glfwTerminate()
}

@Composable
fun Example(placeholder: class_1044) {
    var clicks by remember { mutableStateOf(0) }
    var text by remember { mutableStateOf("Type here") }
    val light = TextStyle(color = Color.White)
    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicText(
                "Clicked $clicks times",
                Modifier.background(Color(0xFF2F5FB0)).pointerHoverIcon(PointerIcon.Hand).clickable { clicks++ }.padding(8.dp),
                style = light,
            )
            BasicTextField(text, { text = it }, Modifier.fillMaxWidth().background(Color.White).padding(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first texture draws a 0.5 x 0.5 region of the registered image, starting at
                // u 0.5, into the 64 dp box; the second draws the whole image, passed by object.
                Texture(PLACEHOLDER, Modifier.size(64.dp).pointerHoverIcon(PointerIcon.Crosshair), u = 0.5f, w = 0.5f, h = 0.5f)
                Texture(placeholder, Modifier.size(64.dp))
            }
        }
        // The lazy list composes only the visible rows of its 40.
        LazyColumn(Modifier.width(160.dp).fillMaxHeight().background(Color(0xFF303848))) {
            items(40) { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Item(stacks[row % stacks.size], Modifier.size(32.dp))
                    BasicText("Row $row", style = light)
                }
            }
        }
    }
}
