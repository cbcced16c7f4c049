package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.RoadConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The shared UI palette as adaptive color accessors. Each accessor picks its dark or light value
 * by the current theme.
 */
public final class UiTheme {
    /**
     * The id is the lowercase form stored for a mode. byId() accepts it, and it also accepts the
     * enum name.
     */
    public enum Mode {
        DARK("dark"),
        LIGHT("light"),
        AUTO("auto");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Reverse of {@link #id()}, matching by id or enum name case-insensitively.
         *
         * <p>Returns {@code null} for an unknown <em>or missing</em> name.
         */
        public static Mode byId(String id) {
            // Callers must handle null for both a missing name and an unrecognised one. Both
            // "Light" and "LIGHT" match.
            if (id == null) {
                return null;
            }
            for (Mode mode : values()) {
                if (mode.id.equalsIgnoreCase(id) || mode.name().equalsIgnoreCase(id)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /**
     * Sky light factor, range 0.0 to 1.0, above which {@code Auto} switches to the light palette.
     */
    private static final float TURNOVER_SKY_BRIGHTNESS = 0.5f;

    /**
     * Holds static accessors only and is never instantiated.
     */
    private UiTheme() {
    }

    /**
     * Whether the theme resolves to light. {@code Auto} keys off
     * {@link #TURNOVER_SKY_BRIGHTNESS}.
     */
    public static boolean light() {
        // A switch on an enum throws on null, so RoadConfig.uiTheme() must not return null here.
        return switch (RoadConfig.uiTheme()) {
            case LIGHT -> true;
            case DARK -> false;
            case AUTO -> autoLight();
        };
    }

    private static boolean autoLight() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false; // no world loaded, so nothing to be bright
        }
        // A dimension without sky light stays dark, whatever the brightness reads.
        return autoIsLight(level.dimensionType().hasSkyLight(), skyBrightness(level));
    }

    /**
     * Sampled at Vec3.ZERO, the world origin, not at the player's position.
     */
    private static float skyBrightness(Level level) {
        // The 0.0 to 1.0 daylight factor.
        return level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, Vec3.ZERO);
    }

    /** The dimension's current daylight value, or -1 with no world loaded. */
    static float liveSkyBrightness() {
        ClientLevel level = Minecraft.getInstance().level;
        // -1 lies outside the 0.0 to 1.0 range, so callers can tell "no world" apart from full
        // darkness.
        return level == null ? -1f : skyBrightness(level);
    }

    /**
     * The {@code Auto} decision with its inputs made explicit, so it can be checked without a
     * live client. Light needs BOTH: a dimension with sky light, and a brightness above
     * {@link #TURNOVER_SKY_BRIGHTNESS}.
     */
    static boolean autoIsLight(boolean hasSkyLight, float skyBrightness) {
        // The comparison is strict: a brightness of exactly 0.5 stays dark, while 0.51 turns
        // light.
        return hasSkyLight && skyBrightness > TURNOVER_SKY_BRIGHTNESS;
    }

    /**
     * Resolves the theme again on every call, so each color follows config changes and daylight as
     * they happen. A color cached across frames would miss those changes.
     */
    private static int pick(int dark, int light) {
        return light() ? light : dark;
    }

    // -- Backdrops and surfaces --

    /** The whole-screen dim. */
    public static int dim() {
        // Colors are ARGB with alpha in the top byte. Here 0x90 is about 56% opaque, so the screen
        // behind still shows through.
        return pick(0x90000000, 0xB3F8F9FA);
    }

    /** A translucent panel fill. */
    public static int panel() {
        return pick(0xF012171C, 0xF7FFFFFF);
    }

    /** A near-opaque panel fill. */
    public static int panelSolid() {
        return pick(0xFF181818, 0xFEFFFFFF);
    }

    /** A panel frame's pixel border. */
    public static int panelEdge() {
        return pick(0xFF2C3540, 0xFFDADCE0);
    }

    /** A window's border. */
    public static int windowEdge() {
        return pick(0xFF000000, 0xFFDADCE0);
    }

    /** An overlay panel's fill. */
    public static int overlayPanel() {
        return pick(0xA0000000, 0xC9FFFFFF);
    }

    /** An overlay panel's hairline border. */
    public static int overlayEdge() {
        return pick(0x60FFFFFF, 0x33000000);
    }

    /** {@link #overlayEdge()} with the pointer over the panel. */
    public static int overlayHoverEdge() {
        // The dark value equals overlayEdge()'s, so hovering changes the border only in the light
        // theme.
        return pick(0x60FFFFFF, 0x61000000);
    }

    /** The map's backdrop. */
    public static int mapBackdrop() {
        return pick(0xFF0B0F13, 0xFFF1F3F4);
    }

    /** The map's frame outline. */
    public static int mapEdge() {
        return pick(0xFF232B33, 0xFFDADCE0);
    }

    /** A button on the map. */
    public static int mapButton() {
        return pick(0xA010171C, 0xE8FFFFFF);
    }

    /** The backdrop behind a marker. */
    public static int markerBackdrop() {
        return pick(0xFF10161E, 0xFFFFFFFF);
    }

    /** A search field's fill. */
    public static int searchBox() {
        return pick(0xFF161B22, 0xFFF1F3F4);
    }

    // -- Text --

    public static int title() {
        return pick(0xFFFFE070, 0xFF202124);
    }

    public static int header() {
        return pick(0xFF8FA0B0, 0xFF5F6368);
    }

    public static int text() {
        return pick(0xFFD0D8E0, 0xFF202124);
    }

    public static int textStrong() {
        return pick(0xFFF2F6FA, 0xFF202124);
    }

    public static int textSecondary() {
        return pick(0xFFA8B4C0, 0xFF5F6368);
    }

    public static int textMuted() {
        return pick(0xFF7E8B98, 0xFF5F6368);
    }

    public static int textFaint() {
        return pick(0xFF808A96, 0xFF70757A);
    }

    public static int textDim() {
        return pick(0xFF909AA4, 0xFF70757A);
    }

    public static int sourceNote() {
        return pick(0xFFAAB4BE, 0xFF70757A);
    }

    // -- Selection --

    public static int onSelection() {
        // Not passed through pick(), so this is the same opaque white in both themes.
        return 0xFFFFFFFF;
    }

    public static int onSelectionDetail() {
        return pick(0xFFD0E0FF, 0xFFD2E3FC);
    }

    /** The soft select tint behind a picked row. */
    public static int selectionSoft() {
        // The dark value is the same as selection()'s, so in the dark theme the soft and full
        // selection look alike.
        return pick(0xFF1F6FEB, 0xFFE8F0FE);
    }

    public static int onSelectionSoft() {
        return pick(0xFFFFFFFF, 0xFF174EA6);
    }

    /** The bare select accent. */
    public static int accent() {
        return pick(0xFF2FD0FF, 0xFF1967D2);
    }

    /** The accent for a control under the pointer. */
    public static int accentHover() {
        return pick(0xFF52DBFF, 0xFF174EA6);
    }

    /** The accent one step softer. */
    public static int accentSoft() {
        return pick(0xFF7FB0FF, 0xFF1967D2);
    }

    /** The select accent: a picked row's fill. */
    public static int selection() {
        return pick(0xFF1F6FEB, 0xFF1A73E8);
    }

    /** A table row's resting fill. */
    public static int rowSurface() {
        return pick(0xFF232B33, 0xFFF1F3F4);
    }

    /** A selectable row under the pointer. */
    public static int rowHoverTint() {
        // Low alpha (0x28 in dark, 0x0F in light) lets the tint blend over the row fill instead of
        // hiding it.
        return pick(0x28FFFFFF, 0x0F202124);
    }

    /** A selectable row that is picked. */
    public static int rowActiveTint() {
        return pick(0x382FD0FF, 0x1A1A73E8);
    }

    /** A marked row. */
    public static int rowMarkedTint() {
        return pick(0x20FFFFFF, 0x0A202124);
    }

    /** The tint for a place. */
    public static int placeTint() {
        return pick(0x40FFD24A, 0x26E8710A);
    }

    // -- Controls --

    /** A toggle that is on. */
    public static int buttonOn() {
        // Translucent in the dark theme but opaque in the light one, so what lies beneath shows
        // through only in dark.
        return pick(0x40FFFFFF, 0xFFE8F0FE);
    }

    /** Ink for a toggle that is on. */
    public static int onButtonOn() {
        return pick(0xFFFFFFFF, 0xFF202124);
    }

    public static int button() {
        return pick(0xFF232B34, 0xFFF1F3F4);
    }

    public static int buttonHover() {
        return pick(0xFF303A45, 0xFFE8EAED);
    }

    public static int onButton() {
        return pick(0xFFF2F6FA, 0xFF202124);
    }

    /** A scroll track's channel. */
    public static int scrollTrack() {
        return pick(0x30FFFFFF, 0x1A202124);
    }

    /** A scroll thumb. */
    public static int scrollThumb() {
        return pick(0x80FFFFFF, 0x6B202124);
    }

    /** The center crosshair. */
    public static int crosshair() {
        return pick(0x90FFFFFF, 0x8C202124);
    }

    /** A slider's track. */
    public static int track() {
        return pick(0xFF2C3540, 0xFFE8EAED);
    }

    public static int icon() {
        return pick(0xFFC0CCD8, 0xFF5F6368);
    }

    // -- Status and journey colors --

    public static int danger() {
        return pick(0xFFB4553F, 0xFFD93025);
    }

    public static int dangerHover() {
        return pick(0xFFC96A52, 0xFFB3261E);
    }

    public static int error() {
        return pick(0xFFFF6B6B, 0xFFD93025);
    }

    public static int warn() {
        return pick(0xFFFFB454, 0xFFB06000);
    }

    public static int note() {
        return pick(0xFFFFC060, 0xFFB06000);
    }

    public static int ok() {
        return pick(0xFF6BE58A, 0xFF188038);
    }

    public static int okSoft() {
        return pick(0xFF7FD08A, 0xFF188038);
    }

    public static int route() {
        return pick(0xFF2FD0FF, 0xFF1A73E8);
    }

    public static int routeDone() {
        return pick(0xFF6E6E6E, 0xFF80868B);
    }

    public static int origin() {
        return pick(0xFF44FF88, 0xFF188038);
    }

    public static int destination() {
        return pick(0xFFFF5555, 0xFFD93025);
    }

    public static int place() {
        return pick(0xFFFFD24A, 0xFFE8710A);
    }

    public static int placeText() {
        return pick(0xFFFFD24A, 0xFFC24E00);
    }

    /** Map labels. */
    public static int mapLabel() {
        return pick(0xFFDCE3EA, 0xFF5F6368);
    }

    public static int mapLabelStrong() {
        return pick(0xFFE8EEF4, 0xFF3C4043);
    }

    public static int player() {
        return pick(0xFFFFFFFF, 0xFF1A73E8);
    }

    public static int playerHalo() {
        return pick(0xFF10161E, 0xFFFFFFFF);
    }

    public static int badgeStop() {
        return pick(0xFF7A2E2E, 0xFFD93025);
    }

    public static int badgeActive() {
        return pick(0xFF1F6FEB, 0xFF1A73E8);
    }

    public static int badgeIdle() {
        return pick(0xFF232A33, 0xFFE8EAED);
    }

    public static int checkboxEdge() {
        return pick(0xFF101418, 0xFFBDC1C6);
    }

    public static int checkboxOff() {
        return pick(0xFF20262E, 0xFFFFFFFF);
    }
}
