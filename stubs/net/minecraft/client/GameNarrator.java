/* Stand-in for the game's narrator: it prints what it would say. Off with -Dgame.narrator=off. */
package net.minecraft.client;

import net.minecraft.network.chat.Component;

import standin.Out;

public class GameNarrator {

    public boolean isActive() {
        return !"off".equalsIgnoreCase(System.getProperty("game.narrator", "on"));
    }

    /** Says the text now (when active). */
    public void sayNow(Component text) {
        if (isActive()) {
            Out.line("[narrator] " + text.getString());
        }
    }
}
