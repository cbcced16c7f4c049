/* Stand-in for the game's player: what both sides' players answer (position, facing, id, level). */
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Player {

    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    private float yRot;

    protected Player(UUID uuid) {
        this.uuid = uuid;
    }

    public abstract Level level();

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Facing, in degrees: 0 = +Z. */
    public float getYRot() {
        return yRot;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The stand-in game's "at" command. */
    public void moveTo(double x, double y, double z, float yRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
    }
}
