/* Stand-in game (host): the dedicated server start. It loads the mod's DEDICATED_SERVER @Mod class,
   posts the payload registration, runs a server with its overworld, and reads "tick [N]" and
   "quit" from standard input. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Server {

    private Server() {
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(System.getProperty("game.dir", "run")).toAbsolutePath().normalize();
        FMLPaths.setGameDir(dir);
        MinecraftServer server;
        try {
            List<Loader.Loaded> mods = Loader.load(Dist.DEDICATED_SERVER);
            Loader.post(mods, new RegisterPayloadHandlersEvent());
            server = new MinecraftServer("world");
            Out.line("[server] started in " + dir + "; mods: " + Loader.names(mods));
        } catch (RuntimeException e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
        long ticks = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.strip().split("\\s+");
            try {
                switch (words[0]) {
                    case "" -> {
                    }
                    case "tick" -> {
                        int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                        for (int i = 0; i < n; i++) {
                            ticks++;
                            // Each tick here runs queued tasks and then posts only
                            // ServerTickEvent.Post. The game's server also posts
                            // ServerTickEvent.Pre and ticks its levels.
                            server.runTasks();
                            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                        }
                        Out.line("ticked " + n + " (tick " + ticks + ")");
                    }
                    case "quit" -> {
                        server.stop();
                        Out.line("bye");
                        System.exit(0);
                    }
                    default -> Out.line("error: unknown command '" + words[0] + "' (commands: tick [N], quit)");
                }
            } catch (NumberFormatException e) {
                Out.line("error: usage: tick [N]");
            } catch (RuntimeException | Error e) {
                Out.line("error: " + e);
                e.printStackTrace(System.out);
            }
        }
        server.stop();
        System.exit(0);
    }
}
