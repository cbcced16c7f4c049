/* Stand-in for what a level answers environment attributes through. The stand-in world has the
   same values everywhere: each attribute's default, but for the daylight the game's typed command
   `daylight` sets. */
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

public final class EnvironmentAttributeReader {

    private float daylight = EnvironmentAttributes.SKY_LIGHT_FACTOR.defaultValue();

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 position) {
        return attribute == EnvironmentAttributes.SKY_LIGHT_FACTOR ? (T) Float.valueOf(daylight) : attribute.defaultValue();
    }

    /** The stand-in game: the daylight, 0.0 (night) to 1.0 (day). */
    public void setDaylight(float daylight) {
        this.daylight = daylight;
    }
}
