/* Stand-in game (host): the client start. It loads the mod's client @Mod class with a mod bus and a
   container, posts the loader's registration events to it, and runs the game from typed commands,
   one a line (see the README). Tests drive it in-process: Game.start(dir), then Game.run("world Test"). */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Game {

    /** The player's name; its id is derived from it. */
    private static final String PLAYER_NAME = "Player";
    private static final int WORLD_BACKGROUND = 0xFF4F6D7A;
    private static final int MENU_BACKGROUND = 0xFF1E1E1E;
    private static final int LEFT = 0;
    private static final long DOUBLE_CLICK_MILLIS = 400;
    private static final int DRAG_STEPS = 8;
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("enter", 257), Map.entry("escape", 256), Map.entry("backspace", 259), Map.entry("tab", 258),
            Map.entry("right", 262), Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265),
            Map.entry("delete", 261), Map.entry("home", 268), Map.entry("end", 269));

    private static Minecraft mc;
    private static Path gameDir;
    private static final Map<String, KeyMapping> keyMappings = new LinkedHashMap<>();
    private static final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();
    private static MinecraftServer server;
    private static ServerPlayer serverPlayer;
    private static double mouseX;
    private static double mouseY;
    private static long lastClickTime;
    private static double lastClickX = Double.NaN;
    private static double lastClickY = Double.NaN;
    private static int lastClickButton;
    private static long ticks;

    private Game() {
    }

    public static void main(String[] args) throws IOException {
        try {
            start(Path.of(System.getProperty("game.dir", "run")));
        } catch (RuntimeException e) {
            e.printStackTrace();
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            execute(line);
            if (line.strip().equals("quit")) {
                break;
            }
        }
        if (mc.level != null) {
            execute("leave");
        }
        System.exit(0);
    }

    /**
     * Starts the client once per process: the game folder, the mod's client @Mod classes, their
     * configs under config/, and the registration events. Later calls do nothing.
     */
    public static synchronized void start(Path dir) {
        if (mc != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        gameDir = dir.toAbsolutePath().normalize();
        FMLPaths.setGameDir(gameDir);
        if (!System.getProperty("game.data", "").isBlank()) {
            Mods.data("howtogo"); // a data file that cannot be read stops the start here
        }
        mc = new Minecraft();
        List<Loader.Loaded> mods = Loader.load(Dist.CLIENT);
        Loader.post(mods, new RegisterPayloadHandlersEvent());
        Loader.post(mods, new FMLClientSetupEvent());
        for (KeyMapping mapping : Loader.post(mods, new RegisterKeyMappingsEvent()).mappings()) {
            keyMappings.put(mapping.getName(), mapping);
        }
        layers.putAll(Loader.post(mods, new RegisterGuiLayersEvent()).layers());
        Out.line("[game] started in " + gameDir + "; mods: " + Loader.names(mods));
    }

    /** The game folder. */
    public static Path gameDir() {
        return gameDir;
    }

    /** Runs one command line and returns what it printed. */
    public static synchronized String run(String line) {
        if (mc == null) {
            throw new IllegalStateException("Game.start(dir) first");
        }
        Out.begin();
        execute(line);
        return Out.end();
    }

    private static void execute(String line) {
        try {
            command(line.strip());
        } catch (Usage e) {
            Out.line("error: " + e.getMessage());
        } catch (RuntimeException | Error e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            Out.line("error: " + e);
            Out.line(trace.toString().stripTrailing());
        }
    }

    /** A mistyped command. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private static void command(String line) {
        String name = line.split("\\s+", 2)[0];
        String rest = line.length() > name.length() ? line.substring(name.length()).strip() : "";
        List<String> args = rest.isEmpty() ? List.of() : List.of(rest.split("\\s+"));
        switch (name) {
            case "world" -> {
                if (rest.isEmpty()) {
                    throw new Usage("usage: world NAME");
                }
                enterWorld(rest);
            }
            case "leave" -> leaveWorld();
            case "at" -> at(args);
            case "daylight" -> daylight(args);
            case "tick" -> {
                int n = args.isEmpty() ? 1 : integer(args.get(0), "tick [N]");
                for (int i = 0; i < n; i++) {
                    tick();
                }
                Out.line("ticked " + n + " (tick " + ticks + ")");
            }
            case "key" -> key(rest);
            case "click" -> {
                if (args.size() < 2) {
                    throw new Usage("usage: click X Y [BUTTON]");
                }
                click(number(args.get(0), "click X Y [BUTTON]"), number(args.get(1), "click X Y [BUTTON]"),
                        args.size() > 2 ? integer(args.get(2), "click X Y [BUTTON]") : LEFT);
            }
            case "drag" -> drag(args);
            case "scroll" -> {
                if (args.size() != 3) {
                    throw new Usage("usage: scroll X Y AMOUNT");
                }
                double x = number(args.get(0), "scroll X Y AMOUNT");
                double y = number(args.get(1), "scroll X Y AMOUNT");
                double amount = number(args.get(2), "scroll X Y AMOUNT");
                Screen screen = screen("scroll");
                mouseX = x;
                mouseY = y;
                Out.line("scroll " + fmt(x) + " " + fmt(y) + " " + fmt(amount) + ": "
                        + screen.mouseScrolled(x, y, 0, amount));
            }
            case "type" -> {
                Screen screen = screen("type");
                int count = 0;
                for (int cp : rest.codePoints().toArray()) {
                    Screen now = mc.screen;
                    if (now == null) {
                        break;
                    }
                    // Each code point goes straight to charTyped with no keyPressed or keyReleased
                    // around it, while the game's keyboard handler also sends key presses for the
                    // keys typed.
                    now.charTyped(new CharacterEvent(cp));
                    count++;
                }
                Out.line("typed " + count + " characters into " + screen.getClass().getName());
            }
            case "press" -> press(rest);
            case "drop" -> {
                if (args.isEmpty()) {
                    throw new Usage("usage: drop PATH...");
                }
                List<Path> paths = new ArrayList<>();
                for (String arg : args) {
                    paths.add(Path.of(arg).toAbsolutePath().normalize());
                }
                screen("drop").onFilesDrop(paths);
                Out.line("dropped " + paths.size() + " file(s)");
            }
            case "screen" -> Out.line(mc.screen == null ? "none" : mc.screen.getClass().getName());
            case "text" -> {
                for (Canvas.Text text : frame().texts()) {
                    Out.line(text.x() + " " + text.y() + " " + text.text());
                }
            }
            case "shot" -> shot(rest);
            case "config" -> config(rest);
            case "quit" -> Out.line("bye");
            default -> throw new Usage("unknown command '" + name + "' (commands: world NAME, leave, at X Y Z [YAW], "
                    + "tick [N], key NAME, click X Y [BUTTON], drag X1 Y1 X2 Y2, scroll X Y AMOUNT, type TEXT, "
                    + "press KEY, drop PATH..., screen, text, shot FILE.png, config MODID, quit)");
        }
    }

    private static double number(String text, String usage) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new Usage("usage: " + usage);
        }
    }

    private static int integer(String text, String usage) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Usage("usage: " + usage);
        }
    }

    private static String fmt(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    private static Screen screen(String what) {
        if (mc.screen == null) {
            throw new Usage(what + ": no screen is open");
        }
        return mc.screen;
    }

    // ---- the world ----

    private static void enterWorld(String name) {
        if (mc.level != null) {
            leaveWorld();
        }
        try {
            Files.createDirectories(gameDir.resolve("saves").resolve(name));
        } catch (IOException e) {
            throw new Usage("cannot make the save folder for '" + name + "': " + e);
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        server = new MinecraftServer(name);
        serverPlayer = new ServerPlayer(server, id);
        // No PlayerLoggedInEvent is posted when the world is entered, unlike a NeoForge server,
        // which posts one when a player joins; leaving does post PlayerLoggedOutEvent.
        server.getPlayerList().add(serverPlayer);
        mc.setSingleplayerServer(server);
        ClientLevel level = new ClientLevel(Level.OVERWORLD, new DimensionType(true));
        LocalPlayer player = new LocalPlayer(id, level);
        player.moveTo(0, 64, 0, 0);
        mc.level = level;
        mc.player = player;
        mc.setScreen(null);
        Out.line("entered world '" + name + "' at 0 64 0");
    }

    private static void leaveWorld() {
        if (mc.level == null) {
            throw new Usage("leave: not in a world");
        }
        String name = server.getWorldData().getLevelName();
        try {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        } finally {
            server.getPlayerList().remove(serverPlayer);
            server.stop();
            mc.setSingleplayerServer(null);
            server = null;
            serverPlayer = null;
            mc.level = null;
            mc.player = null;
            mc.setScreen(null);
        }
        Out.line("left world '" + name + "'");
    }

    private static void at(List<String> args) {
        if (args.size() < 3 || args.size() > 4) {
            throw new Usage("usage: at X Y Z [YAW]");
        }
        if (mc.player == null) {
            throw new Usage("at: not in a world");
        }
        double x = number(args.get(0), "at X Y Z [YAW]");
        double y = number(args.get(1), "at X Y Z [YAW]");
        double z = number(args.get(2), "at X Y Z [YAW]");
        float yaw = args.size() > 3 ? (float) number(args.get(3), "at X Y Z [YAW]") : mc.player.getYRot();
        mc.player.moveTo(x, y, z, yaw);
        Out.line("player at " + fmt(x) + " " + fmt(y) + " " + fmt(z) + " yaw " + fmt(yaw));
    }

    /** Sets the current world's daylight, 0.0 (night) to 1.0 (day). */
    private static void daylight(List<String> args) {
        if (args.size() != 1) {
            throw new Usage("usage: daylight F");
        }
        if (mc.level == null) {
            throw new Usage("daylight: not in a world");
        }
        double daylight = number(args.get(0), "daylight F");
        mc.level.environmentAttributes().setDaylight((float) daylight);
        Out.line("daylight " + fmt(daylight));
    }

    /** One client tick, then one server tick when a server runs. */
    private static void tick() {
        ticks++;
        mc.runTasks();
        // Only the Post tick events are posted here; NeoForge also posts ClientTickEvent.Pre and,
        // with a server, ServerTickEvent.Pre before each tick's work.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (server != null) {
            server.runTasks();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    // ---- input ----

    private static void key(String name) {
        KeyMapping mapping = keyMappings.get(name);
        if (mapping == null) {
            throw new Usage("no key mapping '" + name + "' (registered: " + String.join(", ", keyMappings.keySet()) + ")");
        }
        if (mc.screen != null) {
            // With a screen open, a key goes to the screen, not to the key mappings.
            boolean handled = mc.screen.keyPressed(new KeyEvent(mapping.keyCode()));
            Out.line("key " + name + " went to the open screen: " + handled);
            return;
        }
        mapping.press();
        Out.line("pressed " + name + " (seen by the next tick)");
    }

    private static void click(double x, double y, int button) {
        Screen screen = screen("click");
        mouseX = x;
        mouseY = y;
        long now = System.currentTimeMillis();
        boolean doubled = x == lastClickX && y == lastClickY && button == lastClickButton
                && now - lastClickTime <= DOUBLE_CLICK_MILLIS;
        lastClickTime = now;
        lastClickX = x;
        lastClickY = y;
        lastClickButton = button;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        boolean handled = screen.mouseClicked(event, doubled);
        if (mc.screen != null) {
            // The button is released at once after the press, so a screen never sees a button held
            // between commands; in the game the release comes only when the button is let go.
            mc.screen.mouseReleased(event);
        }
        Out.line("click " + fmt(x) + " " + fmt(y) + " button " + button + (doubled ? " (double)" : "") + ": " + handled);
    }

    private static void drag(List<String> args) {
        String usage = "drag X1 Y1 X2 Y2";
        if (args.size() != 4) {
            throw new Usage("usage: " + usage);
        }
        double x1 = number(args.get(0), usage);
        double y1 = number(args.get(1), usage);
        double x2 = number(args.get(2), usage);
        double y2 = number(args.get(3), usage);
        Screen screen = screen("drag");
        MouseButtonInfo info = new MouseButtonInfo(LEFT, 0);
        mouseX = x1;
        mouseY = y1;
        screen.mouseClicked(new MouseButtonEvent(x1, y1, info), false);
        double px = x1;
        double py = y1;
        // A drag is replayed as eight evenly spaced mouseDragged calls from the start to the end
        // point; in the game their number and spacing follow the real mouse motion.
        for (int step = 1; step <= DRAG_STEPS && mc.screen != null; step++) {
            double x = x1 + (x2 - x1) * step / DRAG_STEPS;
            double y = y1 + (y2 - y1) * step / DRAG_STEPS;
            mc.screen.mouseDragged(new MouseButtonEvent(x, y, info), x - px, y - py);
            px = x;
            py = y;
        }
        if (mc.screen != null) {
            mc.screen.mouseReleased(new MouseButtonEvent(x2, y2, info));
        }
        mouseX = x2;
        mouseY = y2;
        Out.line("drag " + fmt(x1) + " " + fmt(y1) + " -> " + fmt(x2) + " " + fmt(y2));
    }

    private static void press(String key) {
        Integer code = KEYS.get(key.toLowerCase(Locale.ROOT));
        if (code == null) {
            throw new Usage("usage: press KEY, one of Enter, Escape, Backspace, Tab, Left, Right, Up, Down, Delete, Home, End");
        }
        // Only keyPressed is sent, never keyReleased, whereas the game's keyboard handler sends
        // the release to the screen as well when the key comes up.
        boolean handled = screen("press").keyPressed(new KeyEvent(code));
        Out.line("pressed " + key + " (" + code + "): " + handled);
    }

    private static void config(String modId) {
        ModContainer container = ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new Usage("config: no mod '" + modId + "'"));
        IConfigScreenFactory factory = container.extension(IConfigScreenFactory.class)
                .orElseThrow(() -> new Usage("config: " + modId + " has no config screen"));
        mc.setScreen(factory.createScreen(mc, mc.screen));
        Out.line("opened " + (mc.screen == null ? "no screen" : mc.screen.getClass().getName()));
    }

    // ---- drawing ----

    private static int scale() {
        return Math.max(1, Integer.getInteger("game.shotScale", 1));
    }

    /** Draws one frame: the HUD layers (in a world), then the open screen. */
    private static Canvas frame() {
        Canvas canvas = new Canvas(scale(), mc.level != null ? WORLD_BACKGROUND : MENU_BACKGROUND);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(canvas);
        if (mc.level != null) {
            for (Map.Entry<Identifier, GuiLayer> layer : layers.entrySet()) {
                try {
                    layer.getValue().render(graphics, new DeltaTracker());
                } catch (RuntimeException e) {
                    report("GUI layer " + layer.getKey(), e);
                }
            }
        }
        if (mc.screen != null) {
            try {
                // The mouse position is rounded to whole GUI pixels and the partial tick is always
                // 0, where the game passes the fraction of a tick elapsed for the frame.
                mc.screen.extractRenderState(graphics, (int) Math.round(mouseX), (int) Math.round(mouseY), 0.0F);
            } catch (RuntimeException e) {
                report("screen " + mc.screen.getClass().getName(), e);
            }
        }
        return canvas;
    }

    private static void report(String what, RuntimeException e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        Out.line("error: " + what + " failed to draw: " + e);
        Out.line(trace.toString().stripTrailing());
    }

    private static void shot(String file) {
        if (file.isEmpty()) {
            throw new Usage("usage: shot FILE.png");
        }
        Path path = Path.of(file).toAbsolutePath().normalize();
        Canvas canvas = frame();
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            ImageIO.write(canvas.image(), "png", path.toFile());
        } catch (IOException e) {
            throw new Usage("cannot write " + path + ": " + e);
        }
        Out.line("wrote " + path + " (" + canvas.image().getWidth() + "x" + canvas.image().getHeight() + ")");
    }
}
