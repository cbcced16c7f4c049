/* Stand-in for the game's environment attribute (a named value a level reports at a position). */
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {
}
