/* Stand-in for the game's client: only what HowToGo calls, plus what the stand-in game sets. */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;

import standin.Canvas;

public class Minecraft {

    private static volatile Minecraft instance;

    public final Font font = new Font();
    /** The open screen, or null. */
    public Screen screen;
    /** The world's level, or null with no world. */
    public ClientLevel level;
    public LocalPlayer player;

    private final Window window = new Window();
    private final GameNarrator narrator = new GameNarrator();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile MinecraftServer singleplayerServer;

    /** Made once by the stand-in game. */
    public Minecraft() {
        instance = this;
    }

    /** The client, or null before the stand-in game started. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** Opens this screen (size, font, init()) in place of the open one; null for none. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Runs the task on the client thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Window getWindow() {
        return window;
    }

    /** The integrated server of the singleplayer world, or null. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The multiplayer server joined, or null: the stand-in game plays singleplayer only. */
    public ServerData getCurrentServer() {
        return null;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    /** Set by the stand-in game when it enters or leaves a world. */
    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** Runs the tasks queued before this call (the stand-in game's tick). */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    /** The game window: its GUI size. */
    public static final class Window {

        public int getGuiScaledWidth() {
            return Canvas.WIDTH;
        }

        public int getGuiScaledHeight() {
            return Canvas.HEIGHT;
        }
    }
}
