/* Stand-in for what a level answers environment attributes through. The stand-in world has the
   same values everywhere: each attribute's default, or what set() gave it. */
package net.minecraft.world.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

public final class EnvironmentAttributeReader {

    private final Map<EnvironmentAttribute<?>, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 position) {
        return (T) values.getOrDefault(attribute, attribute.defaultValue());
    }

    /** For tests: the value this level reports from now on. */
    public <T> void set(EnvironmentAttribute<T> attribute, T value) {
        values.put(attribute, value);
    }
}
