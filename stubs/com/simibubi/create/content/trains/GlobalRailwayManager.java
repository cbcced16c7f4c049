/* Stand-in for Create (a mod): the railway manager, holding the train-track graphs. Filled from the
   "create" section of the stand-in data file (standin.Mods.data):
   {"graphs": [{"dimension": "minecraft:overworld"?,
                "nodes": [[x, y, z], ...],
                "edges": [{"from": nodeIndex, "to": nodeIndex, "bezier": [[x, y, z], [x, y, z]]?}, ...]}]}
   An edge with "bezier" is a bend: a cubic curve from its from-node to its to-node through the two
   control points. The graphs are read again whenever that section changes. */
package com.simibubi.create.content.trains;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.content.trains.graph.TrackGraph;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import standin.Mods;

public final class GlobalRailwayManager {

    /** The graphs by id, as the data file holds them now. */
    public final Map<UUID, TrackGraph> trackNetworks = new AbstractMap<>() {
        @Override
        public Set<Entry<UUID, TrackGraph>> entrySet() {
            return graphs().entrySet();
        }
    };

    private JsonObject readFrom;
    private Map<UUID, TrackGraph> graphs = Map.of();

    private synchronized Map<UUID, TrackGraph> graphs() {
        JsonObject data = Mods.data("create");
        if (data != readFrom) {
            readFrom = data;
            graphs = data == null ? Map.of() : read(data);
        }
        return graphs;
    }

    private static Map<UUID, TrackGraph> read(JsonObject data) {
        Map<UUID, TrackGraph> read = new LinkedHashMap<>();
        JsonArray list = data.has("graphs") ? data.getAsJsonArray("graphs") : new JsonArray();
        for (int g = 0; g < list.size(); g++) {
            JsonObject json = list.get(g).getAsJsonObject();
            UUID id = UUID.nameUUIDFromBytes(("graph " + g).getBytes(StandardCharsets.UTF_8));
            Identifier dimension = Identifier.tryParse(json.has("dimension")
                    ? json.get("dimension").getAsString() : "minecraft:overworld");
            if (dimension == null) throw new IllegalArgumentException("bad dimension in graph " + g);
            TrackGraph graph = new TrackGraph(new ResourceKey<Level>(dimension));
            JsonArray nodes = json.getAsJsonArray("nodes");
            for (JsonElement node : nodes) graph.addNode(vec(node));
            if (json.has("edges")) {
                for (JsonElement element : json.getAsJsonArray("edges")) {
                    JsonObject edge = element.getAsJsonObject();
                    Vec3 from = vec(nodes.get(edge.get("from").getAsInt()));
                    Vec3 to = vec(nodes.get(edge.get("to").getAsInt()));
                    JsonArray bezier = edge.has("bezier") ? edge.getAsJsonArray("bezier") : null;
                    graph.connect(from, to, bezier == null ? null : new Vec3[]{vec(bezier.get(0)), vec(bezier.get(1))});
                }
            }
            read.put(id, graph);
        }
        return read;
    }

    private static Vec3 vec(JsonElement element) {
        JsonArray xyz = element.getAsJsonArray();
        return new Vec3(xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble());
    }
}
