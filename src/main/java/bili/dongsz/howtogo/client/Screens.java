package bili.dongsz.howtogo.client;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Small accessors around the currently open screen. */
public final class Screens {
	private Screens() {}

	/** The open screen, or {@code null} when no screen is open. */
	public static class_437 current() {
		return class_310.method_1551().field_1755;
	}

	/** Whether {@code screen} is the one now open. */
	public static boolean isCurrent(class_437 screen) {
		// A null argument is never current, even when no screen is open and current() is also
		// null.
		return screen != null && current() == screen;
	}

	/** Opens {@code screen}. */
	public static void set(class_437 screen) {
		class_310.method_1551().method_1507(screen);
	}

	/** The screen open in the given client. */
	public static class_437 of(class_310 mc) {
		return mc.field_1755;
	}
}
