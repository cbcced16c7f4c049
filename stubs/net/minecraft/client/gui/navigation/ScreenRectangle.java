/* Stand-in for the game's screen rectangle: only what HowToGo calls (and the host's clipping). */
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int x, int y, int width, int height) {
}
