/* Stand-in for the game's server (integrated or dedicated): only what HowToGo calls, plus what
   the stand-in game needs to run it. It runs on the game's thread, a tick at a time. */
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {

    private final WorldData worldData;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public MinecraftServer(String levelName) {
        this.worldData = new WorldData(levelName);
        this.overworld = new ServerLevel(Level.OVERWORLD, new DimensionType(true));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs the task on the server thread at its next tick; dropped once the server stopped. */
    public void execute(Runnable task) {
        if (running) {
            tasks.add(task);
        }
    }

    /** The level of that dimension, or null (the stand-in has the overworld only). */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return Level.OVERWORLD.equals(dimension) ? overworld : null;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** The stand-in game's tick: runs the tasks queued before this call. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0 && running; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** The stand-in game: stops the server; queued tasks are dropped. */
    public void stop() {
        running = false;
        tasks.clear();
    }
}
