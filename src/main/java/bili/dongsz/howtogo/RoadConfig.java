/*
 * Builds the client config spec once, when the class loads. Each static option field, in
 * declaration order, calls flag, number or text on one shared builder, and SPEC is built only
 * after every option, ROAD_COLORS included, has been defined. Getters read the live value and turn
 * a stored id back into its enum, using a default when the id is unknown; setters store ids, and
 * the double setters round to whole numbers. applyRuntimeChanges compares the RoadWeaver and
 * Create track options with the last applied snapshot, and invalidates the matching layer or store
 * only when they differ.
 */
package bili.dongsz.howtogo;

import bili.dongsz.howtogo.client.HudAnchor;
import bili.dongsz.howtogo.client.MapDisplayMode;
import bili.dongsz.howtogo.client.RailTrackStore;
import bili.dongsz.howtogo.client.RoadWeaverLayer;
import bili.dongsz.howtogo.client.UiTheme;
import bili.dongsz.howtogo.road.ColorHex;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.route.TravelMode;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client config. Each option is one value of {@link #SPEC}; enum options are stored by their
 * ids and road colours as hex text.
 */
public final class RoadConfig {

    /**
     * Every helper below defines on this one builder. Static initialisers run from top to bottom,
     * so this field must come before any option, and SPEC must come after the last option.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The option holds the enum's id as text. An id the enum does not know reads back through
     * uiTheme as AUTO instead of failing.
     */
    private static final ModConfigSpec.ConfigValue<String> UI_THEME = text("ui_theme", UiTheme.Mode.AUTO.id());
    private static final ModConfigSpec.ConfigValue<String> MAP_DISPLAY_MODE =
            text("map_display_mode", MapDisplayMode.defaultMode().id());
    private static final ModConfigSpec.ConfigValue<String> COMPACT_HUD_ANCHOR =
            text("compact_hud_anchor", HudAnchor.defaultAnchor().id());
    /**
     * The bounds -200 to 200 go to defineInRange, so the spec itself limits both offsets.
     */
    private static final ModConfigSpec.IntValue COMPACT_HUD_OFFSET_X = number("compact_hud_offset_x", 0, -200, 200);
    private static final ModConfigSpec.IntValue COMPACT_HUD_OFFSET_Y = number("compact_hud_offset_y", 0, -200, 200);

    private static final ModConfigSpec.ConfigValue<String> DEFAULT_TRAVEL_MODE =
            text("default_travel_mode", TravelMode.WALK.id());
    private static final ModConfigSpec.BooleanValue FALL_BACK_TO_WALKING_WHEN_SLOWER =
            flag("fall_back_to_walking_when_slower", true);
    /**
     * The range is 0 to 3600. The setter takes a double and rounds it, so 59.6 is stored as 60.
     */
    private static final ModConfigSpec.IntValue TRANSIT_WAIT_SECONDS = number("transit_wait_seconds", 60, 0, 3600);
    private static final ModConfigSpec.IntValue WALK_OFFROAD_BLOCKS = number("walk_offroad_blocks", 32, 0, 4096);
    /**
     * Unlike the other two distances, this one has a minimum of 1 and not 0.
     */
    private static final ModConfigSpec.IntValue STATION_SNAP_BLOCKS = number("station_snap_blocks", 32, 1, 256);

    private static final ModConfigSpec.BooleanValue CREATE_TRAIN_TRACKS = flag("create_train_tracks", true);
    private static final ModConfigSpec.BooleanValue MTR_TRANSIT = flag("mtr_transit", true);
    private static final ModConfigSpec.BooleanValue MTR_FULL_MAP = flag("mtr_full_map", true);
    private static final ModConfigSpec.BooleanValue MTR_SERVER_SYNC = flag("mtr_server_sync", true);
    private static final ModConfigSpec.BooleanValue ROADWEAVER_ROADS = flag("roadweaver_roads", true);
    private static final ModConfigSpec.BooleanValue ROADWEAVER_ROUTING = flag("roadweaver_routing", true);
    private static final ModConfigSpec.BooleanValue ROADWEAVER_STRUCTURES = flag("roadweaver_structures", true);
    /**
     * Of the RoadWeaver switches, this is the only one that is off by default.
     */
    private static final ModConfigSpec.BooleanValue ROADWEAVER_FULL_MAP = flag("roadweaver_full_map", false);
    /**
     * The value is free text. Nothing here checks it against the road classes.
     */
    private static final ModConfigSpec.ConfigValue<String> ROADWEAVER_ROAD_CLASS = text("roadweaver_road_class", "auto");

    private static final ModConfigSpec.BooleanValue WEBMAP_AUTO_START = flag("webmap_auto_start", false);

    /**
     * The colours are defined inside their own road_colors section. They must exist before SPEC is
     * built so that they belong to the built spec.
     */
    private static final Map<RoadClass, ModConfigSpec.ConfigValue<String>> ROAD_COLORS = roadColors();

    /**
     * The spec is built last; an option defined after this line would not be part of it.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /** The source options as last applied, so {@link #applyRuntimeChanges()} acts on a change only. */
    private static List<Object> appliedRoadWeaver;
    /**
     * This is a boxed Boolean and stays null until the first applyRuntimeChanges. The first call
     * therefore always invalidates both sources, and then records the snapshot.
     */
    private static Boolean appliedCreateTrainTracks;

    private RoadConfig() {
    }

    /**
     * The name serves as the config key and also as the suffix of the translation key
     * "howtogo.configuration.<name>".
     */
    private static ModConfigSpec.BooleanValue flag(String name, boolean fallback) {
        return BUILDER.translation("howtogo.configuration." + name).define(name, fallback);
    }

    private static ModConfigSpec.IntValue number(String name, int fallback, int min, int max) {
        return BUILDER.translation("howtogo.configuration." + name).defineInRange(name, fallback, min, max);
    }

    private static ModConfigSpec.ConfigValue<String> text(String name, String fallback) {
        return BUILDER.translation("howtogo.configuration." + name).define(name, fallback);
    }

    /**
     * Defines one text option per RoadClass value, named road_color_<id>. push and pop must stay
     * paired, or any option defined after them would land inside the road_colors section.
     */
    private static Map<RoadClass, ModConfigSpec.ConfigValue<String>> roadColors() {
        Map<RoadClass, String> defaults = Map.of(
                RoadClass.HIGHWAY, "#F0A030",
                RoadClass.ROAD, "#98A2B0",
                RoadClass.PATH, "#B89868",
                RoadClass.RAIL, "#707888",
                RoadClass.WATER, "#4080D0",
                RoadClass.ICE, "#A0D8F0");
        Map<RoadClass, ModConfigSpec.ConfigValue<String>> colors = new EnumMap<>(RoadClass.class);
        BUILDER.push("road_colors");
        for (RoadClass roadClass : RoadClass.values()) {
            colors.put(roadClass, text("road_color_" + roadClass.id(), defaults.get(roadClass)));
        }
        BUILDER.pop();
        return colors;
    }

    /** Writes the config file. */
    public static void save() {
        SPEC.save();
    }

    /** Makes changed options take effect now: a source switched off is dropped, one switched on read again. */
    public static void applyRuntimeChanges() {
        // This is a snapshot of all five RoadWeaver options. List.equals compares them element by
        // element, so changing any single one, for example the road class from "auto" to another
        // id, invalidates the whole layer once.
        List<Object> roadWeaver = List.of(roadWeaverRoads(), roadWeaverRouting(), roadWeaverStructures(),
                roadWeaverFullMap(), roadWeaverRoadClass());
        if (!roadWeaver.equals(appliedRoadWeaver)) RoadWeaverLayer.invalidate();
        appliedRoadWeaver = roadWeaver;
        // Boolean.valueOf boxes the current value so equals can compare it with the snapshot,
        // which is null before the first call.
        if (!Boolean.valueOf(createTrainTracks()).equals(appliedCreateTrainTracks)) RailTrackStore.invalidate();
        appliedCreateTrainTracks = createTrainTracks();
    }

    /** The ARGB colour of a road class; an unreadable hex falls back to its default. */
    public static int roadColor(RoadClass roadClass) {
        ModConfigSpec.ConfigValue<String> value = ROAD_COLORS.get(roadClass);
        // There are two fallbacks. If the stored text can't be read, the option's default hex is
        // used; if that can't be read either, opaque white 0xFFFFFFFF is used.
        return ColorHex.parse(value.get(), ColorHex.parse(value.getDefault(), 0xFFFFFFFF));
    }

    public static UiTheme.Mode uiTheme() {
        UiTheme.Mode mode = UiTheme.Mode.byId(UI_THEME.get());
        return mode != null ? mode : UiTheme.Mode.AUTO;
    }

    public static void setUiTheme(UiTheme.Mode mode) {
        UI_THEME.set(mode.id());
    }

    public static MapDisplayMode mapDisplayMode() {
        MapDisplayMode mode = MapDisplayMode.byId(MAP_DISPLAY_MODE.get());
        return mode != null ? mode : MapDisplayMode.defaultMode();
    }

    public static void setMapDisplayMode(MapDisplayMode mode) {
        MAP_DISPLAY_MODE.set(mode.id());
    }

    public static HudAnchor compactHudAnchor() {
        HudAnchor anchor = HudAnchor.byId(COMPACT_HUD_ANCHOR.get());
        return anchor != null ? anchor : HudAnchor.defaultAnchor();
    }

    public static void setCompactHudAnchor(HudAnchor anchor) {
        COMPACT_HUD_ANCHOR.set(anchor.id());
    }

    public static int compactHudOffsetX() {
        return COMPACT_HUD_OFFSET_X.get();
    }

    public static void setCompactHudOffsetX(int offset) {
        COMPACT_HUD_OFFSET_X.set(offset);
    }

    public static int compactHudOffsetY() {
        return COMPACT_HUD_OFFSET_Y.get();
    }

    public static void setCompactHudOffsetY(int offset) {
        COMPACT_HUD_OFFSET_Y.set(offset);
    }

    public static TravelMode defaultTravelMode() {
        TravelMode mode = TravelMode.byId(DEFAULT_TRAVEL_MODE.get());
        return mode != null ? mode : TravelMode.WALK;
    }

    public static void setDefaultTravelMode(TravelMode mode) {
        DEFAULT_TRAVEL_MODE.set(mode.id());
    }

    public static boolean fallBackToWalkingWhenSlower() {
        return FALL_BACK_TO_WALKING_WHEN_SLOWER.get();
    }

    public static void setFallBackToWalkingWhenSlower(boolean on) {
        FALL_BACK_TO_WALKING_WHEN_SLOWER.set(on);
    }

    public static int transitWaitSeconds() {
        return TRANSIT_WAIT_SECONDS.get();
    }

    /**
     * Rounds to the nearest whole second before storing, because the option is an int.
     */
    public static void setTransitWaitSeconds(double seconds) {
        TRANSIT_WAIT_SECONDS.set((int) Math.round(seconds));
    }

    public static int walkOffroadBlocks() {
        return WALK_OFFROAD_BLOCKS.get();
    }

    public static void setWalkOffroadBlocks(double blocks) {
        WALK_OFFROAD_BLOCKS.set((int) Math.round(blocks));
    }

    public static int stationSnapBlocks() {
        return STATION_SNAP_BLOCKS.get();
    }

    public static void setStationSnapBlocks(double blocks) {
        STATION_SNAP_BLOCKS.set((int) Math.round(blocks));
    }

    public static boolean createTrainTracks() {
        return CREATE_TRAIN_TRACKS.get();
    }

    public static void setCreateTrainTracks(boolean on) {
        CREATE_TRAIN_TRACKS.set(on);
    }

    public static boolean mtrTransit() {
        return MTR_TRANSIT.get();
    }

    public static void setMtrTransit(boolean on) {
        MTR_TRANSIT.set(on);
    }

    public static boolean mtrFullMap() {
        return MTR_FULL_MAP.get();
    }

    public static void setMtrFullMap(boolean on) {
        MTR_FULL_MAP.set(on);
    }

    public static boolean mtrServerSync() {
        return MTR_SERVER_SYNC.get();
    }

    public static boolean roadWeaverRoads() {
        return ROADWEAVER_ROADS.get();
    }

    public static void setRoadWeaverRoads(boolean on) {
        ROADWEAVER_ROADS.set(on);
    }

    public static boolean roadWeaverRouting() {
        return ROADWEAVER_ROUTING.get();
    }

    public static boolean roadWeaverStructures() {
        return ROADWEAVER_STRUCTURES.get();
    }

    public static boolean roadWeaverFullMap() {
        return ROADWEAVER_FULL_MAP.get();
    }

    /** The class every RoadWeaver road is drawn as, or "auto" to keep each road's own. */
    public static String roadWeaverRoadClass() {
        return ROADWEAVER_ROAD_CLASS.get();
    }

    public static boolean webMapAutoStart() {
        return WEBMAP_AUTO_START.get();
    }

    public static void setWebMapAutoStart(boolean on) {
        WEBMAP_AUTO_START.set(on);
    }
}
