package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadCurve;
import bili.dongsz.howtogo.road.RoadDirection;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The player's own road network of the current world, kept in {@value #FILE_NAME} in the world's
 * map-data folder. Entering a world binds its file; leaving or switching saves what changed.
 */
public final class RoadStore {

    static final String FILE_NAME = "roads.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final WorldFiles.Binding FILE = new WorldFiles.Binding(FILE_NAME);

    private static RoadNetwork network = new RoadNetwork();
    /** The network as last read or written, so a save happens only when something changed. */
    private static String savedJson = toJson(network);

    private RoadStore() {
    }

    /** The current world's network; an empty one with no world. */
    public static RoadNetwork get() {
        ensureBound();
        return network;
    }

    /** Binds, or on leaving unbinds, the current world's file; once a client tick. */
    public static void tick() {
        ensureBound();
    }

    /** Writes the network to the world's file if it changed since it was read or written. */
    public static void saveNow() {
        Path path = FILE.path();
        if (path == null) return;
        String json = toJson(network);
        if (json.equals(savedJson)) return;
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, json, StandardCharsets.UTF_8);
            savedJson = json;
        } catch (IOException failed) {
            HowToGo.LOGGER.error("[HowToGo] could not write {}", path, failed);
        }
    }

    /** Reads the world's file again, dropping what was not saved. */
    public static void reload() {
        bind();
    }

    private static void ensureBound() {
        if (FILE.current()) return;
        // Leaving or switching worlds: the previous world's changes go to its own file first.
        saveNow();
        bind();
    }

    private static void bind() {
        Path path = FILE.rebind();
        network = path == null ? new RoadNetwork() : read(path);
        savedJson = toJson(network);
        if (path != null) {
            HowToGo.LOGGER.info("[HowToGo] roads: {} node(s), {} segment(s) from {}",
                    network.nodeCount(), network.segmentCount(), path);
        }
    }

    /** Reads a road file; a missing or unreadable file gives an empty network. */
    static RoadNetwork read(Path file) {
        RoadNetwork read = new RoadNetwork();
        if (!Files.isRegularFile(file)) return read;
        try {
            FileDto dto = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), FileDto.class);
            if (dto == null) return read;
            if (dto.nodes != null) {
                for (NodeDto node : dto.nodes) {
                    RoadNode.Type type = enumOf(RoadNode.Type.class, node.type, RoadNode.Type.JUNCTION);
                    RoadNode built = new RoadNode(node.id, node.x, node.y, node.z, type, node.name);
                    built.setPlaceKind(enumOf(PlaceKind.class, node.kind, null));
                    read.putNode(built);
                }
            }
            if (dto.segments != null) {
                for (SegmentDto segment : dto.segments) {
                    RoadClass roadClass = RoadClass.byId(segment.roadClass);
                    int count = segment.vertices == null ? 0 : segment.vertices.size();
                    // A segment of an unknown class or with fewer than two vertices cannot be drawn
                    // or travelled.
                    if (roadClass == null || count < 2) continue;
                    RoadSegment built = new RoadSegment(segment.id, roadClass, segment.y, count);
                    for (int[] vertex : segment.vertices) built.addVertex(vertex[0], vertex[1]);
                    built.setFromNode(segment.from);
                    built.setToNode(segment.to);
                    built.setLayer(segment.layer);
                    built.setDirection(enumOf(RoadDirection.class, segment.direction, RoadDirection.TWO_WAY));
                    built.setName(segment.name);
                    built.setCurve(RoadCurve.of(built));
                    read.putSegment(built);
                }
            }
        } catch (IOException | RuntimeException broken) {
            HowToGo.LOGGER.error("[HowToGo] could not read {}; starting with no roads", file, broken);
            return new RoadNetwork();
        }
        return read;
    }

    private static String toJson(RoadNetwork source) {
        FileDto dto = new FileDto();
        dto.nodes = new ArrayList<>();
        for (RoadNode node : source.nodes()) {
            NodeDto out = new NodeDto();
            out.id = node.id();
            out.x = node.x();
            out.y = node.y();
            out.z = node.z();
            out.type = idOf(node.type());
            out.name = node.name();
            out.kind = node.placeKind() == null ? null : idOf(node.placeKind());
            dto.nodes.add(out);
        }
        dto.segments = new ArrayList<>();
        for (RoadSegment segment : source.segments()) {
            SegmentDto out = new SegmentDto();
            out.id = segment.id();
            out.roadClass = segment.roadClass().id();
            out.y = segment.y();
            out.from = segment.fromNode();
            out.to = segment.toNode();
            out.layer = segment.layer();
            out.direction = idOf(segment.direction());
            out.name = segment.name();
            out.vertices = new ArrayList<>();
            for (int i = 0; i < segment.vertexCount(); i++) out.vertices.add(new int[]{segment.x(i), segment.z(i)});
            dto.segments.add(out);
        }
        return GSON.toJson(dto);
    }

    private static String idOf(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String id, E fallback) {
        if (id == null) return fallback;
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(id.trim())) return value;
        }
        return fallback;
    }

    /** The on-disk shape, filled in by Gson. */
    private static final class FileDto {
        List<NodeDto> nodes;
        List<SegmentDto> segments;
    }

    private static final class NodeDto {
        int id;
        int x;
        int y;
        int z;
        String type;
        String name;
        String kind;
    }

    private static final class SegmentDto {
        int id;
        @SerializedName("class")
        String roadClass;
        int y;
        int from;
        int to;
        int layer;
        String direction;
        String name;
        List<int[]> vertices;
    }
}
