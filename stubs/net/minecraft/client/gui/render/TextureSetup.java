/* Stand-in for the game's texture setup: only what HowToGo calls. */
package net.minecraft.client.gui.render;

public final class TextureSetup {

    private static final TextureSetup NONE = new TextureSetup();

    private TextureSetup() {
    }

    public static TextureSetup noTexture() {
        return NONE;
    }
}
