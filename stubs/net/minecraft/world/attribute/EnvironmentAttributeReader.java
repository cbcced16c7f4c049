/* Stand-in for what a level answers environment attributes through. The stand-in world has the
   same values everywhere and at every time: each attribute's default. */
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

public final class EnvironmentAttributeReader {

    public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 position) {
        return attribute.defaultValue();
    }
}
