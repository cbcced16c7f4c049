/* Stand-in for the game's environment attributes: only what HowToGo calls. */
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {

    /** Daylight, 0.0 (night) to 1.0 (day). The stand-in world has no day cycle: full day until set. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1.0F);

    private EnvironmentAttributes() {
    }
}
