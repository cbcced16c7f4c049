package bili.dongsz.howtogo.webmap;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.client.AddonRoadStore;
import bili.dongsz.howtogo.client.Destinations;
import bili.dongsz.howtogo.client.MtrTransit;
import bili.dongsz.howtogo.client.Navigation;
import bili.dongsz.howtogo.client.RailTrackStore;
import bili.dongsz.howtogo.client.RoadStore;
import bili.dongsz.howtogo.client.RoadWeaverLayer;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadSegment;
import bili.dongsz.howtogo.route.Destination;

import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * A small web server on the loopback address that shows the current world's map in a browser:
 * the road layers, the places, the player and the route. The page ({@code /}) polls
 * {@code /data.json}, which is read from the game on the client thread: each request hands a task
 * to {@link Minecraft#execute} and waits for its answer, so the server's threads never touch game
 * objects.
 */
public final class WebMapService {

    private static final String PAGE_RESOURCE = "/assets/howtogo/webmap/index.html";
    /** How long a request waits for the client thread before it is answered from the last snapshot. */
    private static final long ANSWER_MILLIS = 2000;

    private static HttpServer server;
    private static ExecutorService workers;
    private static volatile String url;
    private static volatile byte[] page;

    /** The request in flight to the client thread, shared by requests that come meanwhile. */
    private static CompletableFuture<Snapshot> pending;
    private static volatile Snapshot last;

    /** The level seen at the last {@link #tick()}, to tell entering and leaving a world. */
    private static Object tickedLevel;

    private WebMapService() {
    }

    /** What the client thread read: the roads (with a key that changes with them) and the rest. */
    private record Snapshot(String roadsKey, String roads, String state) {
    }

    /**
     * The road layers the page draws, bottom first: the one place a layer is added. Called on the
     * client thread.
     */
    private static List<Collection<RoadSegment>> roadLayers() {
        return List.of(
                RoadStore.get().segmentsSnapshot(),
                RoadWeaverLayer.network().segmentsSnapshot(),
                RailTrackStore.network().segmentsSnapshot(),
                MtrTransit.railLayer().segmentsSnapshot(),
                AddonRoadStore.segments());
    }

    /** Starts serving, if it is not yet, and returns the page's URL. Call on the client thread. */
    public static synchronized String start() throws IOException {
        if (server != null) return url;
        byte[] html = page();
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService threads = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task, "howtogo-webmap");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(threads);
        created.createContext("/", WebMapService::handle);
        page = html;
        created.start();
        server = created;
        workers = threads;
        InetSocketAddress bound = created.getAddress();
        String host = bound.getAddress().getHostAddress();
        url = "http://" + (bound.getAddress() instanceof Inet6Address ? "[" + host + "]" : host) + ":"
                + bound.getPort() + "/";
        HowToGo.LOGGER.info("[HowToGo] webmap | serving {}", url);
        return url;
    }

    /** Stops serving and closes the port; nothing happens when it is not running. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
        workers = null;
        last = null;
        HowToGo.LOGGER.info("[HowToGo] webmap | stopped {}", url);
        url = null;
    }

    public static synchronized boolean running() {
        return server != null;
    }

    /** The page's URL, or {@code null} when stopped. */
    public static String url() {
        return url;
    }

    /**
     * Once a client tick: entering a world starts the map when {@code webMapAutoStart} is on, and
     * leaving the world stops it. A change of dimension is neither.
     */
    public static void tick() {
        Object level = Minecraft.getInstance().level;
        Object before = tickedLevel;
        tickedLevel = level;
        if (level == null) {
            if (before != null) stop();
            return;
        }
        if (before == null && RoadConfig.webMapAutoStart() && !running()) {
            try {
                start();
            } catch (IOException | RuntimeException failed) {
                HowToGo.LOGGER.warn("[HowToGo] webmap | could not start: {}", failed.toString());
            }
        }
    }

    // -- Serving --

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "text/plain", "GET only");
                return;
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/", "/index.html" -> send(exchange, 200, "text/html", page);
                case "/data.json" -> data(exchange);
                default -> send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void data(HttpExchange exchange) throws IOException {
        Snapshot snapshot;
        try {
            snapshot = request().get(ANSWER_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException slow) {
            snapshot = last;
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException broke) {
            HowToGo.LOGGER.warn("[HowToGo] webmap | could not read the map: {}", broke.getCause().toString());
            send(exchange, 500, "text/plain", "could not read the map");
            return;
        }
        if (snapshot == null) {
            send(exchange, 503, "text/plain", "the game did not answer");
            return;
        }
        // The page names the roads it has; they are left out when they have not changed since.
        String query = exchange.getRequestURI().getQuery();
        boolean known = query != null && List.of(query.split("&")).contains("have=" + snapshot.roadsKey());
        StringWriter out = new StringWriter();
        JsonWriter json = new JsonWriter(out);
        json.beginObject();
        json.name("roadsKey").value(snapshot.roadsKey());
        json.name("roads").jsonValue(known ? "null" : snapshot.roads());
        json.name("state").jsonValue(snapshot.state());
        json.endObject();
        send(exchange, 200, "application/json", out.toString());
    }

    /** Asks the client thread for a snapshot, or joins the request already on its way. */
    private static synchronized CompletableFuture<Snapshot> request() {
        if (pending != null) return pending;
        CompletableFuture<Snapshot> asked = new CompletableFuture<>();
        pending = asked;
        Minecraft.getInstance().execute(() -> {
            synchronized (WebMapService.class) {
                pending = null;
            }
            try {
                Snapshot taken = snapshot(last);
                last = taken;
                asked.complete(taken);
            } catch (RuntimeException | LinkageError broke) {
                asked.completeExceptionally(broke);
            }
        });
        return asked;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(body);
            }
        }
    }

    // -- Reading the game (client thread) --

    /** Reads the game; the roads are written again only when their key changed. */
    private static Snapshot snapshot(Snapshot previous) {
        List<Collection<RoadSegment>> layers = roadLayers();
        String key = roadsKey(layers);
        String roads = previous != null && previous.roadsKey().equals(key) ? previous.roads() : roads(layers);
        return new Snapshot(key, roads, state());
    }

    /** Changes when a layer's segments do (their ids, classes, vertex counts and ends) or a road colour does. */
    private static String roadsKey(List<Collection<RoadSegment>> layers) {
        long hash = 17;
        for (Collection<RoadSegment> layer : layers) {
            for (RoadSegment segment : layer) {
                int n = segment.vertexCount();
                hash = hash * 31 + segment.id();
                hash = hash * 31 + segment.roadClass().ordinal();
                hash = hash * 31 + n;
                if (n > 0) {
                    hash = hash * 31 + segment.x(0);
                    hash = hash * 31 + segment.z(0);
                    hash = hash * 31 + segment.x(n - 1);
                    hash = hash * 31 + segment.z(n - 1);
                }
            }
            hash = hash * 31 + layer.size();
        }
        for (RoadClass roadClass : RoadClass.values()) hash = hash * 31 + RoadConfig.roadColor(roadClass);
        return Long.toHexString(hash);
    }

    /** {@code [{class, color, points: [x, z, x, z, ...]}, ...]} */
    private static String roads(List<Collection<RoadSegment>> layers) {
        return json(json -> {
            json.beginArray();
            for (Collection<RoadSegment> layer : layers) {
                for (RoadSegment segment : layer) {
                    if (segment.vertexCount() < 2) continue;
                    json.beginObject();
                    json.name("class").value(segment.roadClass().id());
                    json.name("color").value(String.format(Locale.ROOT, "#%06x",
                            RoadConfig.roadColor(segment.roadClass()) & 0xFFFFFF));
                    json.name("points").beginArray();
                    for (int i = 0; i < segment.vertexCount(); i++) json.value(segment.x(i)).value(segment.z(i));
                    json.endArray();
                    json.endObject();
                }
            }
            json.endArray();
        });
    }

    /** The world, the player, the places, the target and the route. */
    private static String state() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        return json(json -> {
            json.beginObject();
            json.name("world").value(level == null ? null : worldName(minecraft));
            json.name("player");
            if (player == null) {
                json.nullValue();
            } else {
                json.beginObject();
                json.name("x").value(player.getX()).name("z").value(player.getZ());
                json.name("yaw").value(player.getYRot());
                json.endObject();
            }
            json.name("places").beginArray();
            if (level != null) {
                for (Destination place : Destinations.places()) {
                    json.beginObject();
                    json.name("name").value(place.name());
                    json.name("x").value(place.x()).name("z").value(place.z());
                    json.endObject();
                }
            }
            json.endArray();
            Destination target = Navigation.target();
            json.name("target");
            if (target == null) {
                json.nullValue();
            } else {
                json.beginObject();
                json.name("x").value(target.x()).name("z").value(target.z());
                json.endObject();
            }
            json.name("route").beginArray();
            for (double[] point : Navigation.route().points()) json.value(point[0]).value(point[1]);
            json.endArray();
            json.endObject();
        });
    }

    /** The save's name in singleplayer, the server's address in multiplayer. */
    private static String worldName(Minecraft minecraft) {
        MinecraftServer integrated = minecraft.getSingleplayerServer();
        if (integrated != null) return integrated.getWorldData().getLevelName();
        ServerData remote = minecraft.getCurrentServer();
        return remote != null ? remote.ip : "";
    }

    private interface JsonBody {
        void write(JsonWriter json) throws IOException;
    }

    private static String json(JsonBody body) {
        StringWriter out = new StringWriter();
        try (JsonWriter json = new JsonWriter(out)) {
            body.write(json);
        } catch (IOException cannot) {
            throw new UncheckedIOException(cannot);
        }
        return out.toString();
    }

    // -- The page --

    /** The page, its words translated now: start() runs on the client thread. */
    private static byte[] page() throws IOException {
        String html;
        try (InputStream in = WebMapService.class.getResourceAsStream(PAGE_RESOURCE)) {
            if (in == null) throw new IOException("missing " + PAGE_RESOURCE);
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String word : List.of("title", "follow", "hint", "no_world", "lost")) {
            html = html.replace("${" + word + "}", escape(Component.translatable("webmap.howtogo." + word).getString()));
        }
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
