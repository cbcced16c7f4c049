/* Stand-in for MTR's simulator of one dimension: its stations, platforms, routes and rails, built
   from the data file, and the thread that work is run on. */
package org.mtr.core.simulation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mtr.core.data.Platform;
import org.mtr.core.data.Position;
import org.mtr.core.data.Rail;
import org.mtr.core.data.Route;
import org.mtr.core.data.RoutePlatformData;
import org.mtr.core.data.Station;

public class Simulator {

    /** The dimension, as "namespace/path". */
    public final String dimension;
    public final List<Station> stations = new ArrayList<>();
    public final List<Platform> platforms = new ArrayList<>();
    public final List<Route> routes = new ArrayList<>();
    public final List<Rail> rails = new ArrayList<>();

    /** The thread work is run on, shared by the stand-in's simulators. */
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(work -> {
        Thread t = new Thread(work, "MTR stand-in simulator");
        t.setDaemon(true);
        return t;
    });

    /**
     * {"dimension": "minecraft/overworld", "stations": [{id, name, color: "#RRGGBB", from: [x,y,z], to: [x,y,z]}],
     * "platforms": [{id, name, from, to}], "routes": [{id, name, color, hidden, platforms: [id, ...]}],
     * "rails": [{points: [[x,y,z], ...]}]}.
     */
    public Simulator(JsonObject data) {
        dimension = data.has("dimension") ? data.get("dimension").getAsString() : "minecraft/overworld";
        for (JsonElement e : list(data, "stations")) {
            JsonObject o = e.getAsJsonObject();
            stations.add(new Station(o.get("id").getAsLong(), text(o, "name"), color(o),
                    position(o.get("from")), position(o.get("to"))));
        }
        Map<Long, Platform> byId = new HashMap<>();
        for (JsonElement e : list(data, "platforms")) {
            JsonObject o = e.getAsJsonObject();
            Platform platform = new Platform(o.get("id").getAsLong(), text(o, "name"), color(o),
                    position(o.get("from")), position(o.get("to")), stations);
            platforms.add(platform);
            byId.put(platform.getId(), platform);
        }
        for (JsonElement e : list(data, "routes")) {
            JsonObject o = e.getAsJsonObject();
            List<RoutePlatformData> stops = new ArrayList<>();
            for (JsonElement id : list(o, "platforms")) {
                stops.add(new RoutePlatformData(byId.get(id.getAsLong())));
            }
            routes.add(new Route(o.get("id").getAsLong(), text(o, "name"), color(o),
                    o.has("hidden") && o.get("hidden").getAsBoolean(), stops));
        }
        for (JsonElement e : list(data, "rails")) {
            JsonObject o = e.getAsJsonObject();
            List<double[]> points = new ArrayList<>();
            for (JsonElement p : list(o, "points")) {
                points.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble(),
                        p.getAsJsonArray().get(2).getAsDouble()});
            }
            rails.add(new Rail(points));
        }
    }

    /**
     * Runs the work on the simulator thread. The stand-in waits for it (a few seconds at most),
     * so that a run typed or scripted without pauses sees its result at the next tick.
     */
    public void run(Runnable work) {
        try {
            THREAD.submit(work).get(5, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Iterable<JsonElement> list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : List.of();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static int color(JsonObject o) {
        return o.has("color") ? Integer.parseInt(o.get("color").getAsString().substring(1), 16) : 0;
    }

    private static Position position(JsonElement e) {
        return new Position(e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray().get(1).getAsLong(),
                e.getAsJsonArray().get(2).getAsLong());
    }
}
