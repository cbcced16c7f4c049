/* Stand-in for the game's client-side player: only what HowToGo calls (its level, position and
   facing), plus the stand-in game's "at" command. */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    private final ClientLevel level;
    private double x;
    private double y;
    private double z;
    private float yRot;

    public LocalPlayer(UUID uuid, ClientLevel level) {
        super(uuid);
        this.level = level;
    }

    public ClientLevel level() {
        return level;
    }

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

    /** The stand-in game's "at" command. */
    public void moveTo(double x, double y, double z, float yRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
    }
}
