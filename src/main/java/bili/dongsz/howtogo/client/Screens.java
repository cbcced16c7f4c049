package bili.dongsz.howtogo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Small accessors around the currently open screen. */
public final class Screens {
	private Screens() {}

	/** The open screen, or {@code null} when no screen is open. */
	public static Screen current() {
		return Minecraft.getInstance().screen;
	}

	/** Whether {@code screen} is the one now open. */
	public static boolean isCurrent(Screen screen) {
		// A null argument is never current, even when no screen is open and current() is also
		// null.
		return screen != null && current() == screen;
	}

	/** Opens {@code screen}. */
	public static void set(Screen screen) {
		Minecraft.getInstance().setScreen(screen);
	}

	/** The screen open in the given client. */
	public static Screen of(Minecraft mc) {
		return mc.screen;
	}
}
