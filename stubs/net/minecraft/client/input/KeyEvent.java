/* Stand-in for the game's key event: only what HowToGo calls. key is a GLFW key code. */
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
