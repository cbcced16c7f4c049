package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadSegment;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The navigation HUD layer, drawn while a destination is set. With Xaero's Minimap carrying the map
 * it is the compact card alone; otherwise it is the in-HUD navigation map: a small north-up map
 * centred on the player in the top-left corner, drawn like the main screen's map, with the
 * readout (turn arrow, distance, instruction, progress and remaining trip) below it.
 */
public final class NavHud {
    private static final int MARGIN = 6;
    private static final int PADDING = 6;
    private static final int CORNER_RADIUS = 4;
    private static final int TITLE_HEIGHT = 12;
    private static final int TITLE_GAP = 6;
    private static final int MAP_SIZE = 120;
    private static final int MAP_GAP = 6;
    /** Screen pixels per block: the map shows 150 blocks across. */
    private static final double SCALE = 0.8;

    private NavHud() {}

    /** The layer's entry, called once a frame. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (Navigation.target() == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (NavMapMode.effective() == MapDisplayMode.XAERO_MINIMAP) {
            NavCompactHud.draw(graphics, mc, NavHudReadout.of());
            return;
        }
        // The map is centred on the player, so there is nothing to show outside a world.
        if (mc.player == null) {
            return;
        }
        drawMapCard(graphics, mc, mc.player, NavHudReadout.of());
    }

    private static void drawMapCard(GuiGraphicsExtractor graphics, Minecraft mc, LocalPlayer player,
                                    NavHudReadout readout) {
        Font font = mc.font;
        boolean status = readout.arrived() || !readout.hasRoute();
        // The readout under the map is the compact card's, drawn by NavCompactHud. The card is wider
        // than the map when the title or the readout's texts need it (up to 200 px, as the compact
        // card).
        int modeWidth = font.width(readout.modeLabel());
        int titleWidth = font.width(readout.headerLabel()) + TITLE_GAP + modeWidth;
        int innerWidth = Math.max(MAP_SIZE, Math.min(NavCompactHud.MAX_WIDTH - 2 * PADDING, Math.max(titleWidth,
                NavCompactHud.READOUT_TEXT_X + NavCompactHud.naturalTextWidth(font, readout))));
        List<FormattedCharSequence> hintLines = readout.narratorHint() == null
                ? List.of()
                : font.split(readout.narratorHint(), innerWidth);
        int hintCount = Math.min(NavCompactHud.HINT_LINES, hintLines.size());
        int readoutBottom = status ? NavCompactHud.ARROW_BOTTOM
                : readout.fallbackHint() != null ? NavCompactHud.FALLBACK_Y + NavCompactHud.LINE_HEIGHT
                : NavCompactHud.REMAINING_Y + NavCompactHud.LINE_HEIGHT;
        int hintTop = readoutBottom + NavCompactHud.HINT_GAP;
        // The last hint line adds a text line's 9 pixels rather than a full hint line.
        int readoutHeight = hintCount == 0 ? readoutBottom
                : hintTop + (hintCount - 1) * NavCompactHud.HINT_LINE_HEIGHT + NavCompactHud.LINE_HEIGHT;

        int cardX = MARGIN;
        int cardY = MARGIN;
        int cardWidth = innerWidth + 2 * PADDING;
        int cardHeight = 2 * PADDING + TITLE_HEIGHT + MAP_SIZE + MAP_GAP + readoutHeight;
        HudDraw.fillRounded(graphics, cardX, cardY, cardX + cardWidth, cardY + cardHeight,
                CORNER_RADIUS, UiTheme.panel());
        HudDraw.outlineRounded(graphics, cardX, cardY, cardX + cardWidth, cardY + cardHeight,
                CORNER_RADIUS, UiTheme.panelEdge());

        int innerX = cardX + PADDING;
        int innerY = cardY + PADDING;
        int titleRoom = Math.max(0, innerWidth - modeWidth - TITLE_GAP);
        graphics.text(font, font.plainSubstrByWidth(readout.headerLabel(), titleRoom),
                innerX, innerY, UiTheme.header(), false);
        graphics.text(font, readout.modeLabel(), innerX + innerWidth - modeWidth, innerY, UiTheme.accent(), false);

        int mapY = innerY + TITLE_HEIGHT;
        drawMap(graphics, player, innerX + (innerWidth - MAP_SIZE) / 2, mapY);

        int readoutTop = mapY + MAP_SIZE + MAP_GAP;
        if (status) {
            NavCompactHud.drawStatus(graphics, font, readout, innerX, innerWidth, readoutTop);
        } else {
            NavCompactHud.drawTrip(graphics, font, readout, innerX, innerWidth, readoutTop);
        }
        for (int i = 0; i < hintCount; i++) {
            graphics.text(font, hintLines.get(i), innerX,
                    readoutTop + hintTop + i * NavCompactHud.HINT_LINE_HEIGHT,
                    UiTheme.warn(), false);
        }
    }

    /** The map square at (x, y): the road layers, the route, the places, the target and the player. */
    private static void drawMap(GuiGraphicsExtractor graphics, LocalPlayer player, int x, int y) {
        int minX = x;
        int minY = y;
        int maxX = x + MAP_SIZE;
        int maxY = y + MAP_SIZE;
        graphics.fill(minX, minY, maxX, maxY, UiTheme.mapBackdrop());
        graphics.fill(minX, minY, maxX, minY + 1, UiTheme.mapEdge());
        graphics.fill(minX, maxY - 1, maxX, maxY, UiTheme.mapEdge());
        graphics.fill(minX, minY, minX + 1, maxY, UiTheme.mapEdge());
        graphics.fill(maxX - 1, minY, maxX, maxY, UiTheme.mapEdge());

        double centreX = x + MAP_SIZE / 2.0;
        double centreY = y + MAP_SIZE / 2.0;
        // North up: world x runs right and world z runs down, both at SCALE, the player at the centre.
        double m00 = SCALE;
        double m02 = centreX - player.getX() * SCALE;
        double m11 = SCALE;
        double m12 = centreY - player.getZ() * SCALE;
        // The world box the map shows, with a few blocks of overhang so wide roads do not pop in.
        double reach = MAP_SIZE / 2.0 / SCALE + 4;
        double wxMin = player.getX() - reach;
        double wxMax = player.getX() + reach;
        double wzMin = player.getZ() - reach;
        double wzMax = player.getZ() + reach;

        HudDraw.Drawing drawing = HudDraw.beginBlock(graphics);
        HudDraw.VertexSink sink = drawing.sink;
        for (RoadNetwork network : new RoadNetwork[]{RoadStore.get(), RoadWeaverLayer.network(),
                RailTrackStore.network(), MtrTransit.railLayer()}) {
            HudDraw.emitNetworkInBox(sink, network, m00, 0, m02, 0, m11, m12,
                    1.5, 208, minX, minY, maxX, maxY, wxMin, wzMin, wxMax, wzMax, NavHud::roadHalfWidth);
        }
        for (RoadSegment segment : AddonRoadStore.segments()) {
            RoadClass roadClass = segment.roadClass();
            if (roadClass == null) continue;
            HudDraw.emitPath(sink, segment, m00, 0, m02, 0, m11, m12,
                    roadHalfWidth(roadClass), RoadConfig.roadColor(roadClass), 208, minX, minY, maxX, maxY);
        }

        Route route = Navigation.route();
        if (route.isPresent()) {
            HudDraw.emitPath(sink, route.points(), m00, 0, m02, 0, m11, m12,
                    1.4, UiTheme.route(), 255, minX, minY, maxX, maxY);
        }

        for (Destination place : Destinations.places()) {
            double sx = m00 * place.x() + m02;
            double sy = m11 * place.z() + m12;
            if (sx < minX + 3 || sx >= maxX - 3 || sy < minY + 3 || sy >= maxY - 3) continue;
            HudDraw.emitPlaceMarker(sink, sx, sy, 1.5, UiTheme.place());
        }

        // The target stays on the map's rim when it lies beyond it, so its direction is always shown.
        Destination target = Navigation.target();
        if (target != null) {
            double inset = 5.0;
            double sx = Mth.clamp(m00 * target.x() + m02, minX + inset, maxX - inset);
            double sy = Mth.clamp(m11 * target.z() + m12, minY + inset, maxY - inset);
            HudDraw.emitPlaceMarker(sink, sx, sy, 3.0, UiTheme.destination());
        }

        drawPlayerArrow(sink, centreX, centreY, Math.toRadians(player.getYRot()));
        HudDraw.endBlock(graphics, drawing);
    }

    /** A triangle at the map's centre pointing where the player faces, as on the main screen's map. */
    private static void drawPlayerArrow(HudDraw.VertexSink sink, double sx, double sy, double yaw) {
        // Yaw 0 looks towards +z (south), which is down on the map.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double px = -fz;
        double pz = fx;
        HudDraw.emitDisc(sink, sx, sy, 5.0, UiTheme.playerHalo(), 160);
        HudDraw.emitTriangle(sink, sx + fx * 5, sy + fz * 5,
                sx - fx * 2.5 + px * 2.8, sy - fz * 2.5 + pz * 2.8,
                sx - fx * 2.5 - px * 2.8, sy - fz * 2.5 - pz * 2.8,
                UiTheme.player());
    }

    /** Half the stroke width of a road class on this smaller map: about two thirds of the main map's. */
    private static double roadHalfWidth(RoadClass roadClass) {
        return switch (roadClass) {
            case HIGHWAY -> 2.2;
            case ROAD -> 1.6;
            case PATH -> 1.0;
            case RAIL -> 0.9;
            case WATER -> 1.8;
            case ICE -> 1.4;
        };
    }
}
