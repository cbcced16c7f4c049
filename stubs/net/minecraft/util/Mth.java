/* Stand-in for the game's math helpers: only what HowToGo calls. */
package net.minecraft.util;

public final class Mth {

    private Mth() {
    }

    /** value held to [min, max]; min wins when min > max. */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
