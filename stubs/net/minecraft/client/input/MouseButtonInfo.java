/* Stand-in for the game's mouse button info: only what HowToGo calls. */
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
