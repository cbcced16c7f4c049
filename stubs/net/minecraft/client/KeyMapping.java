/* Stand-in for the game's key mapping: what a mod registers and reads in its tick. The stand-in
   game's "key NAME" command presses it. */
package net.minecraft.client;

public class KeyMapping {

    private final String name;
    private final int keyCode;
    private int clicks;

    /** name is the translation key, keyCode a GLFW key code. */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    /** True once for every press not yet consumed. */
    public boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    /** The stand-in game: the default key's GLFW code. */
    public int keyCode() {
        return keyCode;
    }

    /** The stand-in game: a press. */
    public void press() {
        clicks++;
    }
}
