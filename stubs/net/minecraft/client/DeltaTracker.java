/* Stand-in for the game's frame timing handed to GUI layers: the stand-in game draws single
   frames, so it carries nothing yet. */
package net.minecraft.client;

public final class DeltaTracker {
}
