/* Stand-in for RoadWeaver (not the mod): the world it holds, read from the "roadweaver" section of the
   stand-in game's data file (standin.Mods.data). The stand-in's classes read it from here.

   "roadweaver": {
     "roads":       [{"points": [[x, y, z], ...], "width": 5, "type": 1}],
     "structures":  [{"id": "minecraft:village_plains", "pos": [x, y, z]}],
     "connections": [{"from": [x, y, z], "to": [x, y, z], "status": "COMPLETED"}],
     "notes":       [{"pos": [x, y, z], "alias": "Oakridge"}]
   }

   Every road, structure and connection lies in the overworld and is in the server's store; those with
   "clientMap": false are not on the client's map (its snapshot). "status" defaults to COMPLETED,
   "width" and "type" to 0. A note names the structure at its x/z on the client's map. */
package net.shiroha233.roadweaver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.shiroha233.roadweaver.core.model.RoadData;
import net.shiroha233.roadweaver.core.model.RoadSegmentPlacement;
import net.shiroha233.roadweaver.core.model.StructureConnection;
import net.shiroha233.roadweaver.core.model.StructureInfo;
import standin.Mods;

public final class RoadWeaverData {

    /** One thing in the world, and whether the client's map has it. */
    public record Entry<T>(T value, boolean onClientMap) {
    }

    private static JsonObject readSection;
    private static RoadWeaverData current = new RoadWeaverData(null);

    public final List<Entry<RoadData>> roads = new ArrayList<>();
    public final List<Entry<StructureInfo>> structures = new ArrayList<>();
    public final List<Entry<StructureConnection>> connections = new ArrayList<>();
    /** Aliases by x/z. */
    public final Map<List<Integer>, String> notes = new HashMap<>();

    private RoadWeaverData(JsonObject section) {
        if (section == null) {
            return;
        }
        for (JsonObject road : objects(section, "roads")) {
            List<RoadSegmentPlacement> placements = new ArrayList<>();
            for (JsonElement point : array(road, "points")) {
                placements.add(new RoadSegmentPlacement(pos(point)));
            }
            roads.add(new Entry<>(new RoadData(integer(road, "width"), integer(road, "type"), List.copyOf(placements)),
                    onClientMap(road)));
        }
        for (JsonObject structure : objects(section, "structures")) {
            String id = structure.has("id") && !structure.get("id").isJsonNull() ? structure.get("id").getAsString() : null;
            structures.add(new Entry<>(new StructureInfo(pos(structure.get("pos")), id), onClientMap(structure)));
        }
        for (JsonObject connection : objects(section, "connections")) {
            String status = connection.has("status") ? connection.get("status").getAsString() : "COMPLETED";
            connections.add(new Entry<>(new StructureConnection(pos(connection.get("from")), pos(connection.get("to")), status),
                    onClientMap(connection)));
        }
        for (JsonObject note : objects(section, "notes")) {
            BlockPos pos = pos(note.get("pos"));
            notes.put(List.of(pos.getX(), pos.getZ()), note.get("alias").getAsString());
        }
    }

    /** The world as the data file holds it now (read again when the host reads another file). */
    public static synchronized RoadWeaverData get() {
        JsonObject section = Mods.data("roadweaver");
        if (section != readSection) {
            readSection = section;
            current = new RoadWeaverData(section);
        }
        return current;
    }

    /** What the level's store holds of these: all of them in the overworld, none elsewhere. */
    public static <T> List<T> stored(ServerLevel level, List<Entry<T>> entries) {
        List<T> values = new ArrayList<>();
        if (Level.OVERWORLD.equals(level.dimension())) {
            for (Entry<T> entry : entries) {
                values.add(entry.value());
            }
        }
        return values;
    }

    private static List<JsonObject> objects(JsonObject parent, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : array(parent, name)) {
            out.add(element.getAsJsonObject());
        }
        return out;
    }

    private static JsonArray array(JsonObject parent, String name) {
        JsonElement element = parent.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static int integer(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsInt() : 0;
    }

    private static boolean onClientMap(JsonObject object) {
        return !object.has("clientMap") || object.get("clientMap").getAsBoolean();
    }

    private static BlockPos pos(JsonElement element) {
        JsonArray xyz = element.getAsJsonArray();
        return new BlockPos(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt());
    }
}
