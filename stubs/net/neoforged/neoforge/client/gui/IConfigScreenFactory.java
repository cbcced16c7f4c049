/* Stand-in for the loader's config screen extension point. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IConfigScreenFactory {

    Screen createScreen(Minecraft minecraft, Screen parent);
}
