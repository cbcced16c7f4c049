/*
 * Shows a pannable, zoomable map inside a centred panel. The map carries road and rail layers, the
 * active route, place markers, favourites and the player arrow, with status text, notices and two
 * rows of buttons below it. init derives all panel, map and button geometry from the window size
 * and centres the view on the player only the first time, so later init calls keep the pan and
 * zoom. The mouse handlers share press state. A left press inside the map starts a drag, a release
 * that stayed within the slop counts as a click, and two clicks on the same place within the
 * double-click window open the detail panel. Rendering draws the map as one vertex block, then
 * text and labels, then the detail panel, then the buttons on top.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.api.SelfChecks;
import bili.dongsz.howtogo.place.PlaceDetails;
import bili.dongsz.howtogo.place.PlaceKey;
import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadSegment;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.Route;
import bili.dongsz.howtogo.webmap.WebMapService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The main panel: a free-pan map with the network, the route and the player,
 * plus buttons for navigation, map data, the self-test, the web map and settings.
 */
public final class MainScreen extends Screen {
    /**
     * Panel size bounds. init clamps to these but then caps at the window size minus 16, so on a
     * very small window the panel ends up narrower or shorter than the minimum.
     */
    private static final int MIN_PANEL_WIDTH = 300;
    private static final int MAX_PANEL_WIDTH = 540;
    private static final int MIN_PANEL_HEIGHT = 240;
    private static final int MAX_PANEL_HEIGHT = 420;
    private static final int PAD = 10;
    private static final int GAP = 6;
    private static final int TITLE_HEIGHT = 16;
    private static final int BUTTON_HEIGHT = 18;
    private static final int LINE_HEIGHT = 10;
    /**
     * Largest share of the panel height, in percent, that the map may take. For example, a 420 px
     * panel allows at most 420 * 52 / 100 = 218 px of map.
     */
    private static final int MAP_SHARE = 52;

    /**
     * scale is screen pixels per world block, so the default 0.3 shows about 3.3 blocks per pixel.
     * Each scroll notch multiplies or divides it by ZOOM_STEP.
     */
    private static final double MIN_SCALE = 0.02;
    private static final double MAX_SCALE = 4.0;
    private static final double DEFAULT_SCALE = 0.3;
    private static final double ZOOM_STEP = 1.15;
    /**
     * Longest gap between two click releases on the same place that still counts as a double
     * click.
     */
    private static final long DOUBLE_CLICK_MS = 400L;
    /**
     * Hit radius in pixels around a place marker. The distance test is inclusive.
     */
    private static final double PLACE_HIT_HALF_PX = 8.0;
    /**
     * Once the pointer moves farther than this from the press point, the press becomes a pan and
     * no longer counts as a click.
     */
    private static final double CLICK_SLOP_PX = 3.0;
    private static final int DETAIL_PANEL_WIDTH = 280;
    private static final int DETAIL_PANEL_MARGIN = 4;
    private static final double FAVOURITE_BADGE_RADIUS = 2.0;

    /**
     * Screen-space label anchors collected while the map block is built and printed afterwards in
     * drawText, so text lands above the map geometry.
     */
    private record MapLabel(String name, double x, double y) {
    }

    /**
     * Newest notice first. notice() trims the list to four, but runSelfTest inserts up to three
     * failure lines directly, so it can hold more until the next notice() call.
     */
    private final List<String> notices = new ArrayList<>();
    /**
     * Rebuilt from scratch on every init so positions follow the current window size.
     */
    private final List<PanelButton> buttons = new ArrayList<>();

    /**
     * World X/Z shown at the exact centre of the map area.
     */
    private double centerX;
    private double centerZ;
    private double scale = DEFAULT_SCALE;
    /**
     * Stops init from re-centring on the player when it runs again, for example on a resize.
     */
    private boolean viewInitialised;
    private boolean dragging;
    private double lastMouseX;
    private double lastMouseY;
    /**
     * Place shown in the detail panel; null hides the panel. drawDetailPanel replaces it with the
     * current instance for the same key each frame.
     */
    private Destination selectedPlace;
    private final PlaceDetailPanel detailPanel = new PlaceDetailPanel();
    /**
     * State of the current left press inside the map. The place under the cursor at press time,
     * the press point, and whether the pointer has left the click slop.
     */
    private Destination pressedPlace;
    private double pressX;
    private double pressY;
    private boolean pressMoved;
    /**
     * First click of a possible double click and the time of its release.
     */
    private Destination lastClickedPlace;
    private long lastClickedAt;

    /**
     * Layout computed in init and read by all drawing and hit tests.
     */
    private int panelX, panelY, panelW, panelH;
    private int mapX, mapY, mapW, mapH;
    /**
     * firstButtonY is the top of the upper button row; statusY is where the status lines start.
     */
    private int firstButtonY;
    private int statusY;

    public MainScreen() {
        super(Component.translatable("screen.howtogo.main"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        panelW = Mth.clamp(width - 16, MIN_PANEL_WIDTH, MAX_PANEL_WIDTH);
        panelW = Math.min(panelW, width - 16);
        panelH = Mth.clamp(height - 16, MIN_PANEL_HEIGHT, MAX_PANEL_HEIGHT);
        panelH = Math.min(panelH, height - 16);
        // Integer halving centres the panel; an odd leftover pixel goes to the right and bottom.
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        mapX = panelX + PAD;
        mapW = panelW - PAD * 2;

        // Two rows of buttons at the bottom of the panel with a status band
        // above them; the map takes up the remaining middle.
        int rowsTop = panelY + panelH - PAD - BUTTON_HEIGHT * 2 - GAP;
        // Five text lines are kept between the map and the buttons for the status band. Example
        // with panelY 10 and panelH 420: rowsTop is 378, mapY is 38, mapBottom is 322, so mapH is
        // 284, then capped to 218.
        int helpReserve = LINE_HEIGHT * 5;
        mapY = panelY + PAD + TITLE_HEIGHT + 2;
        int mapBottom = rowsTop - helpReserve - 6;
        // The 60 px floor applies before the share cap, so a panel shorter than 116 px still gets
        // a map under 60 px.
        mapH = Math.max(60, mapBottom - mapY);
        if (mapH > panelH * MAP_SHARE / 100) mapH = panelH * MAP_SHARE / 100;
        int statusTop = mapY + mapH + 4;

        // Without a player yet, the view starts at the world origin.
        if (!viewInitialised) {
            viewInitialised = true;
            LocalPlayer player = Minecraft.getInstance().player;
            centerX = player != null ? player.getX() : 0;
            centerZ = player != null ? player.getZ() : 0;
        }

        int inner = panelW - PAD * 2;
        // Bottom row sits PAD above the panel edge; the upper row sits one button height plus GAP
        // above it.
        int row2Y = panelY + panelH - PAD - BUTTON_HEIGHT;
        int row1Y = row2Y - BUTTON_HEIGHT - GAP;
        buttons.clear();

        // Integer division can leave up to two pixels unused at the right of the row. Example:
        // inner 520 gives (520 - 12) / 3 = 169 per button.
        int third = (inner - GAP * 2) / 3;
        buttons.add(new PanelButton(panelX + PAD, row1Y, third, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.main.destination"), PanelButton.Kind.PRIMARY,
                this::openDestination));
        buttons.add(new PanelButton(panelX + PAD + third + GAP, row1Y, third, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.main.stop"), PanelButton.Kind.NEUTRAL, this::stopNavigation));
        buttons.add(new PanelButton(panelX + PAD + (third + GAP) * 2, row1Y, third, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.main.mode"), PanelButton.Kind.NEUTRAL, this::cycleMode));

        // Example: inner 520 gives (520 - 18) / 4 = 125, with two pixels spare.
        int quarter = (inner - GAP * 3) / 4;
        buttons.add(new PanelButton(panelX + PAD, row2Y, quarter, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.main.data"), PanelButton.Kind.NEUTRAL, this::openMapData));
        buttons.add(new PanelButton(panelX + PAD + quarter + GAP, row2Y, quarter, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.main.selftest"), PanelButton.Kind.NEUTRAL, this::runSelfTest));
        buttons.add(new PanelButton(panelX + PAD + (quarter + GAP) * 2, row2Y, quarter, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.main.webmap"), PanelButton.Kind.NEUTRAL, this::toggleWebMap));
        buttons.add(new PanelButton(panelX + PAD + (quarter + GAP) * 3, row2Y, quarter, BUTTON_HEIGHT,
                Component.translatable("gui.done"), PanelButton.Kind.NEUTRAL, this::onClose));

        // Settings is small and lives top-right, next to the title.
        String settingsLabel = Component.translatable("screen.howtogo.main.settings").getString();
        // At least 52 px wide, or the label plus 12 px of padding. It is right-aligned in the
        // title row and is 14 px tall, starting 3 px above the title text.
        int settingsW = Math.max(52, font.width(settingsLabel) + 12);
        buttons.add(new PanelButton(panelX + panelW - PAD - settingsW, panelY + PAD - 3, settingsW, 14,
                Component.translatable("screen.howtogo.main.settings"), PanelButton.Kind.NEUTRAL,
                this::openSettings));

        firstButtonY = row1Y;
        // Math.max picks the lower position on screen: just below the map, or five lines above the
        // buttons.
        statusY = Math.max(statusTop, row1Y - LINE_HEIGHT * 5 - 2);
    }

    private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (PanelButton button : buttons) button.render(graphics, font, mouseX, mouseY);
    }

    private void openDestination() {
        // Sub-screens receive this screen as their parent.
        Screens.set(new DestinationScreen(this));
    }

    private void openMapData() {
        Screens.set(new MapDataScreen(this));
    }

    private void openSettings() {
        Screens.set(new SettingsScreen(this));
    }

    private void stopNavigation() {
        // With no target this only reports that; otherwise the stopped target's name is kept so it
        // can still be shown after clearing.
        Destination target = Navigation.target();
        if (target == null) {
            notice(Component.translatable("screen.howtogo.main.stop_none").getString());
            return;
        }
        Navigation.clear();
        notice(Component.translatable("screen.howtogo.main.stopped", target.name()).getString());
    }

    private void cycleMode() {
        // The notice reads the mode back after setting it, so it shows the new value.
        Navigation.setMode(Navigation.mode().next());
        notice(Component.translatable("screen.howtogo.main.mode_now", Navigation.mode().label()).getString());
    }

    /** Starts the web map and opens it in the browser, or stops it if it is running. */
    private void toggleWebMap() {
        if (WebMapService.running()) {
            WebMapService.stop();
            notice(Component.translatable("screen.howtogo.main.webmap_stopped").getString());
            return;
        }
        try {
            // start returns the address to open. Any IO or runtime failure, from starting or from
            // opening the browser, is logged and shown. String.valueOf turns a null message into
            // text.
            String url = WebMapService.start();
            OsShell.openUrl(url);
        } catch (IOException | RuntimeException failed) {
            HowToGo.LOGGER.warn("[HowToGo] webmap | could not start: {}", failed.toString());
            notice(Component.translatable("screen.howtogo.main.webmap_failed", String.valueOf(failed.getMessage()))
                    .getString());
        }
    }

    /**
     * Runs the built-in and API self-checks, logs every result and reports a
     * summary plus the first few failures in the notice area.
     */
    private void runSelfTest() {
        try {
            // Copied into a new list so the API outcomes can be appended after the built-in
            // results.
            List<SelfTest.Result> results = new ArrayList<>(SelfTest.run());
            for (SelfChecks.Outcome outcome : SelfChecks.runAll()) {
                // API outcomes are converted to the same Result type so one loop counts and logs
                // both.
                results.add(new SelfTest.Result(outcome.name(), outcome.ok(), outcome.detail()));
            }
            int failed = 0;
            List<String> failureLines = new ArrayList<>();
            for (SelfTest.Result result : results) {
                if (!result.ok()) {
                    failed++;
                    // Only the first three failures reach the screen; every result is logged.
                    if (failureLines.size() < 3) {
                        failureLines.add(Component.translatable("screen.howtogo.main.selftest_failed",
                                Component.translatable(result.name()), result.detail()).getString());
                    }
                }
                HowToGo.LOGGER.info("[HowToGo] selftest | {} | {} | {}",
                        result.ok() ? "ok" : "FAIL", result.name(), result.detail());
            }
            // The passed count is total minus failed. For example, 12 results with 2 failures
            // report 10 and 2.
            notice(Component.translatable("screen.howtogo.main.selftest_summary",
                    results.size() - failed, failed).getString());
            // Index 1 is always valid because notice() leaves at least one entry, so the failure
            // lines sit right under the summary.
            notices.addAll(1, failureLines);
        } catch (RuntimeException | LinkageError broke) {
            HowToGo.LOGGER.error("[HowToGo] selftest could not run", broke);
            notice(Component.translatable("screen.howtogo.main.selftest_broken", String.valueOf(broke)).getString());
        }
    }

    private void notice(String line) {
        // A line equal to the current newest notice is dropped, so repeated clicks don't fill the
        // list with copies.
        if (!notices.isEmpty() && notices.get(0).equals(line)) return;
        notices.add(0, line);
        while (notices.size() > 4) notices.remove(notices.size() - 1);
    }

    @Override
    public void onClose() {
        // Closes to the game with no screen; the Done button uses this as well.
        Screens.set(null);
    }

    private void registerMapClick(Destination place) {
        // A click on empty map cancels any pending first click.
        if (place == null) {
            lastClickedPlace = null;
            return;
        }
        long now = System.currentTimeMillis();
        // Example: releases at 0 ms and 350 ms on the same place select it. With a second release
        // at 450 ms instead, that click becomes the new first click.
        boolean second = lastClickedPlace != null && now - lastClickedAt <= DOUBLE_CLICK_MS
                && samePlace(lastClickedPlace, place);
        // After a double click the pending click is cleared, so a third click starts a new pair.
        lastClickedPlace = second ? null : place;
        lastClickedAt = now;
        if (second) selectPlace(place);
    }

    /**
     * Compares by place key rather than object identity, so instances rebuilt between frames still
     * match. A null key never matches.
     */
    private static boolean samePlace(Destination first, Destination second) {
        if (first == null || second == null) return false;

        PlaceKey firstKey = PlaceDetailStore.keyOf(first);
        PlaceKey secondKey = PlaceDetailStore.keyOf(second);
        return firstKey != null && firstKey.equals(secondKey);
    }

    private void selectPlace(Destination place) {
        // Destinations that isPlace rejects are never shown in the panel.
        if (!Destinations.isPlace(place)) return;
        selectedPlace = place;
    }

    private Destination placeAt(double mouseX, double mouseY) {
        // Starting at the hit radius means nothing farther than 8 px is returned. With <=, a later
        // place at equal distance wins a tie.
        Destination nearest = null;
        double nearestDistance = PLACE_HIT_HALF_PX;
        for (Destination place : Destinations.places()) {
            double distance = Math.hypot(screenX(place.x()) - mouseX, screenY(place.z()) - mouseY);
            if (distance <= nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Resolves the selection by key against the current place list so the panel shows fresh data.
     * Returns null once the place is gone.
     */
    private Destination liveSelectedPlace() {
        if (selectedPlace == null) return null;

        PlaceKey key = PlaceDetailStore.keyOf(selectedPlace);
        if (key == null) return null;
        for (Destination place : Destinations.places()) {
            if (key.equals(PlaceDetailStore.keyOf(place))) return place;
        }
        return null;
    }

    private void clickDetailPanel(double mouseX, double mouseY) {
        PlaceDetailPanel.Action action = detailPanel.actionAt(mouseX, mouseY);
        // Clicks on empty parts of the panel, or with nothing selected, are swallowed without
        // action.
        if (action == PlaceDetailPanel.Action.NONE || selectedPlace == null) return;

        switch (action) {
            case FAVORITE -> PlaceDetailStore.toggleFavorite(selectedPlace);
            case EDIT -> editSelectedPlace();
            case NAVIGATE -> {
                Navigation.setTarget(selectedPlace);
                // Setting the target closes the whole screen so navigation can be followed in the
                // world.
                onClose();
            }
            case BACK -> selectedPlace = null;
            default -> {
            }
        }
    }

    private void editSelectedPlace() {
        Destination place = selectedPlace;
        if (place == null) return;

        // Manual places are edited through the road editor by node id. If the id does not parse,
        // nothing opens. Other places go to the detail editor with the current screen as parent.
        if (PlaceSources.isManual(place.source())) {
            int nodeId = manualNodeId(place);
            if (nodeId >= 0) RoadEditSession.openPlaceEditorFromPanel(nodeId);
            return;
        }

        PlaceDetailScreen.openForStore(Screens.current(), place);
    }

    /**
     * Returns -1 for anything that is not a manual place with a numeric id; surrounding whitespace
     * is trimmed first.
     */
    private static int manualNodeId(Destination place) {
        if (place == null || !PlaceSources.isManual(place.source()) || place.placeId() == null) return -1;
        try {
            return Integer.parseInt(place.placeId().trim());
        } catch (NumberFormatException notANode) {
            return -1;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // The detail panel overlays the map, so it is tested before buttons and the map press;
        // otherwise a panel click would also start a pan.
        if (button == MouseButton.LEFT && selectedPlace != null && detailPanel.contains(mouseX, mouseY)) {
            clickDetailPanel(mouseX, mouseY);
            return true;
        }

        if (button == MouseButton.LEFT) {
            for (PanelButton candidate : buttons) {
                // The first button that accepts the click consumes it.
                if (candidate.click(mouseX, mouseY)) return true;
            }
        }
        if (button == MouseButton.LEFT && insideMap(mouseX, mouseY)) {
            dragging = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            // The place is hit-tested at press time. On release this stored place is used, not the
            // place under the release point.
            pressedPlace = placeAt(mouseX, mouseY);
            pressX = mouseX;
            pressY = mouseY;
            pressMoved = false;
            return true;
        }
        // Anything else goes to the default handling as a new event built from the position and
        // button.
        return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (dragging && button == MouseButton.LEFT) {
            // Measured from the press point, and it never resets. A drag that returns to its start
            // still does not count as a click.
            if (Math.hypot(mouseX - pressX, mouseY - pressY) > CLICK_SLOP_PX) pressMoved = true;
            // Dividing by scale keeps the map under the cursor. At scale 0.5, a 10 px drag moves
            // the centre 20 blocks the opposite way.
            centerX -= dragX / scale;
            centerZ -= dragY / scale;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.mouseDragged(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (dragging && button == MouseButton.LEFT) {
            dragging = false;
            Destination pressed = pressedPlace;
            pressedPlace = null;
            // A press on empty map passes null here, which cancels a pending double click.
            if (!pressMoved) registerMapClick(pressed);
            return true;
        }
        return super.mouseReleased(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (insideMap(mouseX, mouseY) && scrollY != 0) {
            // The world point under the cursor is taken before zooming and the centre is solved
            // afterwards, so that point stays under the cursor. Example: scale 0.3 and one notch
            // up gives 0.345.
            double worldX = worldXAt(mouseX);
            double worldZ = worldZAt(mouseY);
            double next = Mth.clamp(scale * Math.pow(ZOOM_STEP, scrollY), MIN_SCALE, MAX_SCALE);
            // At a clamp limit nothing changes, but the scroll is still consumed so it does not
            // reach the default handling.
            if (next != scale) {
                scale = next;
                centerX = worldX - (mouseX - (mapX + mapW / 2.0)) / scale;
                centerZ = worldZ - (mouseY - (mapY + mapH / 2.0)) / scale;
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean insideMap(double mouseX, double mouseY) {
        // Half-open on the right and bottom edges, matching the fill rectangle.
        return mouseX >= mapX && mouseX < mapX + mapW && mouseY >= mapY && mouseY < mapY + mapH;
    }

    private double worldXAt(double screenX) {
        // Inverse of screenX. The map's vertical screen axis is world Z.
        return centerX + (screenX - (mapX + mapW / 2.0)) / scale;
    }

    private double worldZAt(double screenY) {
        return centerZ + (screenY - (mapY + mapH / 2.0)) / scale;
    }

    private double screenX(double worldX) {
        return (mapX + mapW / 2.0) + (worldX - centerX) * scale;
    }

    private double screenY(double worldZ) {
        return (mapY + mapH / 2.0) + (worldZ - centerZ) * scale;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window, then draws a one-pixel edge by filling a rectangle one pixel
        // larger and covering it with the panel.
        graphics.fill(0, 0, width, height, UiTheme.dim());
        graphics.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, UiTheme.panelEdge());
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, UiTheme.panel());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order sets stacking: map geometry, then text and labels, then the detail panel,
        // with buttons last on top.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        List<MapLabel> labels = drawMap(graphics);
        drawText(graphics, labels, mouseX, mouseY);
        drawDetailPanel(graphics, mouseX, mouseY);
        drawButtons(graphics, mouseX, mouseY);
    }

    /** Draws the map body itself and returns the place labels to print above it. */
    private List<MapLabel> drawMap(GuiGraphicsExtractor graphics) {
        List<MapLabel> labels = new ArrayList<>();
        // Backdrop first, then four one-pixel border strips along the map edges.
        graphics.fill(mapX, mapY, mapX + mapW, mapY + mapH, UiTheme.mapBackdrop());
        graphics.fill(mapX, mapY, mapX + mapW, mapY + 1, UiTheme.mapEdge());
        graphics.fill(mapX, mapY + mapH - 1, mapX + mapW, mapY + mapH, UiTheme.mapEdge());
        graphics.fill(mapX, mapY, mapX + 1, mapY + mapH, UiTheme.mapEdge());
        graphics.fill(mapX + mapW - 1, mapY, mapX + mapW, mapY + mapH, UiTheme.mapEdge());

        int minX = mapX;
        int minY = mapY;
        int maxX = mapX + mapW;
        int maxY = mapY + mapH;

        // Everything on the map is collected into one vertex block and emitted
        // once below.
        HudDraw.Drawing drawing = HudDraw.beginBlock(graphics);
        // Everything up to endBlock must go through this sink; endBlock emits it in one go.
        HudDraw.VertexSink sink = drawing.sink;

        // Only draw roads that intersect the visible viewport, plus a small
        // world-space overhang so wide roads don't pop at the edges.
        double wxMin = worldXAt(minX) - 4;
        double wxMax = worldXAt(maxX) + 4;
        double wzMin = worldZAt(minY) - 4;
        double wzMax = worldZAt(maxY) + 4;

        // Every layer uses the same affine transform from the pathM methods with zero shear, so
        // roads line up with markers placed by screenX and screenY.
        HudDraw.emitNetwork(sink, RoadStore.get(),
                pathM00(), 0, pathM02(), 0, pathM11(), pathM12(),
                2.4, 208, minX, minY, maxX, maxY,
                MainScreen::roadHalfWidth);
        HudDraw.emitNetworkInBox(sink, RoadWeaverLayer.network(),
                pathM00(), 0, pathM02(), 0, pathM11(), pathM12(),
                2.4, 208,
                minX, minY, maxX, maxY, wxMin, wzMin, wxMax, wzMax,
                MainScreen::roadHalfWidth);
        HudDraw.emitNetwork(sink, RailTrackStore.network(),
                pathM00(), 0, pathM02(), 0, pathM11(), pathM12(),
                2.4, 208, minX, minY, maxX, maxY,
                MainScreen::roadHalfWidth);
        // MTR rail layer.
        HudDraw.emitNetwork(sink, MtrTransit.railLayer(),
                pathM00(), 0, pathM02(), 0, pathM11(), pathM12(),
                2.4, 208, minX, minY, maxX, maxY,
                MainScreen::roadHalfWidth);
        // Addon segments are drawn one by one with the colour and width of their road class.
        for (RoadSegment segment : AddonRoadStore.segments()) {
            drawRoad(sink, segment, minX, minY, maxX, maxY);
        }

        Route route = Navigation.route();
        // Drawn after all networks, so the route lies on top of them.
        if (route.isPresent())
            HudDraw.emitPath(sink, route.points(),
                    pathM00(), 0, pathM02(), 0, pathM11(), pathM12(),
                    1.6, UiTheme.route(), 255, minX, minY, maxX, maxY);

        // Labels step in only when zoomed in, so a wide view never carpets the
        // map with names.
        boolean names = scale >= 0.5;
        List<int[]> taken = new ArrayList<>();
        for (Destination place : Destinations.places()) {
            double sx = screenX(place.x());
            double sy = screenY(place.z());
            // Markers whose centre is outside the map are skipped along with their label.
            if (sx < minX || sx >= maxX || sy < minY || sy >= maxY) continue;
            HudDraw.emitPlaceMarker(sink, sx, sy, 1.9, UiTheme.place());
            if (PlaceDetailStore.isFavorite(place))
                HudDraw.emitStar(sink, sx + 3.0, sy - 3.0, FAVOURITE_BADGE_RADIUS, UiTheme.accent());
            if (!names) continue;
            // Labels are placed greedily in list order. A label that overlaps an earlier one is
            // dropped, but its marker stays.
            int[] box = labelBox(place.name(), (int) sx + 5, (int) sy - 4);
            boolean free = true;
            for (int[] other : taken) {
                // Strict comparisons, so boxes that only touch edges are both kept.
                if (box[0] < other[2] && box[2] > other[0] && box[1] < other[3] && box[3] > other[1]) {
                    free = false;
                    break;
                }
            }
            if (free) {
                taken.add(box);
                labels.add(new MapLabel(place.name(), sx + 5, sy - 4));
            }
        }

        Destination target = Navigation.target();
        // The target gets a larger marker drawn after all places, so it stays visible over them.
        if (target != null) {
            double sx = screenX(target.x());
            double sy = screenY(target.z());
            if (sx >= minX && sx < maxX && sy >= minY && sy < maxY)
                HudDraw.emitPlaceMarker(sink, sx, sy, 4.0, UiTheme.destination());
        }

        drawPlayerArrow(sink);

        HudDraw.endBlock(graphics, drawing);
        return labels;
    }

    private void drawRoad(HudDraw.VertexSink sink, RoadSegment segment, int minX, int minY, int maxX, int maxY) {
        int color = RoadConfig.roadColor(segment.roadClass());
        double half = roadHalfWidth(segment.roadClass());
        HudDraw.emitPath(sink, segment, pathM00(), 0, pathM02(), 0, pathM11(), pathM12(),
                half, color, 208, minX, minY, maxX, maxY);
    }

    /** world -> screen X factor: screenX = scale * worldX + (mapX + mapW/2) - centerX*scale. */
    private double pathM00() {
        // Coefficients of screenX = M00 * worldX + M02 and screenY = M11 * worldZ + M12, the same
        // mapping screenX and screenY compute.
        return scale;
    }

    private double pathM02() {
        // Chosen so worldX == centerX maps to the map's horizontal centre.
        return mapX + mapW / 2.0 - centerX * scale;
    }

    private double pathM11() {
        return scale;
    }

    private double pathM12() {
        return mapY + mapH / 2.0 - centerZ * scale;
    }

    /** Half the on-screen stroke width for a road class. */
    private static double roadHalfWidth(RoadClass roadClass) {
        // Switch expression without a default, so adding a RoadClass constant fails to compile
        // until it gets a width here.
        return switch (roadClass) {
            case HIGHWAY -> 3.2;
            case ROAD -> 2.4;
            case PATH -> 1.5;
            case RAIL -> 1.3;
            case WATER -> 2.6;
            case ICE -> 2.0;
        };
    }

    private int[] labelBox(String name, int x, int y) {
        int width = Minecraft.getInstance().font.width(name);
        // One pixel of padding around the text, one line tall, used only for the overlap test.
        return new int[]{x - 1, y - 1, x + width + 1, y + LINE_HEIGHT - 1};
    }

    /** A triangle pointing where the player faces, not a dot. */
    private void drawPlayerArrow(HudDraw.VertexSink sink) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, the arrow sits at the map centre facing +Z.
        double x = player != null ? player.getX() : centerX;
        double z = player != null ? player.getZ() : centerZ;
        double yaw = player != null ? Math.toRadians(player.getYRot()) : 0;
        double sx = screenX(x);
        double sy = screenY(z);
        // No arrow when the player is off the visible map.
        if (sx < mapX || sx >= mapX + mapW || sy < mapY || sy >= mapY + mapH) return;

        // Facing in map space: yaw 0 looks towards +Z (south), south is down.
        double fx = -Math.sin(yaw);
        // Example: yaw 0 gives (0, 1), so the tip is 6 px below. Yaw 90 degrees gives (-1, 0),
        // pointing left toward -X. (px, pz) is the sideways direction for the base corners, 3 px
        // behind the centre and 3.2 px to each side.
        double fz = Math.cos(yaw);
        double px = -fz;
        double pz = fx;
        double tipX = sx + fx * 6;
        double tipY = sy + fz * 6;
        double leftX = sx - fx * 3 + px * 3.2;
        double leftY = sy - fz * 3 + pz * 3.2;
        double rightX = sx - fx * 3 - px * 3.2;
        double rightY = sy - fz * 3 - pz * 3.2;
        HudDraw.emitTriangle(sink, tipX, tipY, leftX, leftY, rightX, rightY, UiTheme.player());
    }

    private void drawHoverSummary(GuiGraphicsExtractor graphics, Destination place, int mouseX, int mouseY) {
        // The description is cut to the map width minus 16; an empty summary draws nothing.
        String summary = PlaceText.summary(font, PlaceDetailStore.detailsOf(place).description(), Math.max(1, mapW - 16));
        if (summary.isEmpty()) return;

        int textW = font.width(summary);
        // Starts 10 px right of the cursor and is clamped inside the map. Math.max keeps the clamp
        // range valid when the text is wider than the map.
        int x = Mth.clamp(mouseX + 10, mapX + 2, Math.max(mapX + 2, mapX + mapW - textW - 2));
        int y = mouseY - LINE_HEIGHT - 2;
        // Placed above the cursor unless that would cross the map top; then it goes below.
        if (y < mapY + 2) y = mouseY + LINE_HEIGHT + 2;
        y = Mth.clamp(y, mapY + 2, Math.max(mapY + 2, mapY + mapH - LINE_HEIGHT - 2));
        graphics.text(font, summary, x, y, UiTheme.mapLabelStrong(), false);
    }

    private void drawDetailPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (selectedPlace == null) return;

        // Refreshing here also clears the selection once the place disappears, so the panel closes
        // by itself.
        Destination place = liveSelectedPlace();
        if (place == null) {
            selectedPlace = null;
            return;
        }
        selectedPlace = place;

        PlaceDetails details = PlaceDetailStore.detailsOf(place);
        int panelW = Math.min(DETAIL_PANEL_WIDTH, mapW - DETAIL_PANEL_MARGIN * 2);
        // At most 280 px wide and at most its preferred height, both limited to the map minus
        // margins, anchored to the map's bottom-right corner.
        int panelH = Math.min(PlaceDetailPanel.preferredHeight(font, panelW, details), mapH - DETAIL_PANEL_MARGIN * 2);
        // A map too small for any panel simply draws none, leaving the selection in place.
        if (panelW <= 0 || panelH <= 0) return;

        int x = mapX + mapW - DETAIL_PANEL_MARGIN - panelW;
        int y = mapY + mapH - DETAIL_PANEL_MARGIN - panelH;
        detailPanel.render(graphics, font, x, y, panelW, panelH, place, details,
                PlaceDetailPanel.Options.STANDARD, false, mouseX, mouseY);
    }

    private void drawText(GuiGraphicsExtractor graphics, List<MapLabel> labels, int mouseX, int mouseY) {
        graphics.text(font, title, panelX + PAD, panelY + PAD, UiTheme.title(), false);

        Destination target = Navigation.target();
        // Three status lines: mode, navigation state and counts.
        int y = statusY;
        graphics.text(font, Component.translatable("screen.howtogo.main.mode_now", Navigation.mode().label()).getString(),
                panelX + PAD, y, UiTheme.text(), false);
        y += LINE_HEIGHT;
        if (target != null) {
            // Distance and time are shown only while a route exists and arrival is not being
            // shown; otherwise only the target name.
            String line = Navigation.route().isPresent()
                    && !Navigation.showArrival()
                            ? Component.translatable("screen.howtogo.main.navigating", target.name(),
                                    Route.formatDistance(Navigation.remainingLength()),
                                    Route.formatDuration(Navigation.remainingSeconds()))
                                    .getString()
                            : Component.translatable("screen.howtogo.main.navigating_no_route", target.name()).getString();
            graphics.text(font, font.plainSubstrByWidth(line, panelW - PAD * 2), panelX + PAD, y, UiTheme.text(), false);
        } else {
            graphics.text(font, Component.translatable("screen.howtogo.main.idle").getString(), panelX + PAD, y, UiTheme.textMuted(), false);
        }
        y += LINE_HEIGHT;
        graphics.text(font, Component.translatable("screen.howtogo.main.stats",
                        RoadStore.get().segmentCount(), RoadWeaverLayer.segments().size(), Destinations.places().size())
                .getString(), panelX + PAD, y, UiTheme.textMuted(), false);

        String webmap = WebMapService.url();
        // The web map address takes the line just above the buttons. When it is shown, notices
        // must stop one line earlier.
        int addressY = firstButtonY - 2 - LINE_HEIGHT;
        int lastNoticeY = webmap != null ? addressY - LINE_HEIGHT : addressY;
        for (String notice : notices) {
            // Notices stop at the first one that would overlap; the newest are drawn first.
            if (y + LINE_HEIGHT > lastNoticeY) break;
            y += LINE_HEIGHT;
            graphics.text(font, font.plainSubstrByWidth(notice, panelW - PAD * 2), panelX + PAD, y, UiTheme.text(), false);
        }

        // Two hint lines along the bottom inside the map, each shortened with an ellipsis to fit.
        String placeHint = Component.translatable("screen.howtogo.main.place_hint").getString();
        graphics.text(font, PlaceText.ellipsis(font, placeHint, mapW - 8), mapX + 4,
                mapY + mapH - LINE_HEIGHT * 2 - 3, UiTheme.textMuted(), false);

        String hint = Component.translatable("screen.howtogo.main.map_hint").getString();
        graphics.text(font, PlaceText.ellipsis(font, hint, mapW - 8), mapX + 4,
                mapY + mapH - LINE_HEIGHT - 2, UiTheme.textMuted(), false);

        // Labels over the finished map, clipped to it.
        for (MapLabel label : labels) {
            int labelX = (int) Math.round(label.x());
            int labelY = (int) Math.round(label.y());
            // Only the anchor point is tested, with a 4 px margin on the right.
            if (labelX >= mapX && labelX < mapX + mapW - 4 && labelY >= mapY && labelY < mapY + mapH)
                graphics.text(font, label.name(), labelX, labelY, UiTheme.mapLabelStrong(), false);
        }

        if (webmap != null) {
            String line = Component.translatable("screen.howtogo.main.webmap_running", webmap).getString();
            graphics.text(font, font.plainSubstrByWidth(line, panelW - PAD * 2), panelX + PAD, addressY,
                    UiTheme.textMuted(), false);
        }
        // No hover summary while the cursor is over the detail panel.
        if (insideMap(mouseX, mouseY) && (selectedPlace == null || !detailPanel.contains(mouseX, mouseY))) {
            Destination hovered = placeAt(mouseX, mouseY);
            if (hovered != null) drawHoverSummary(graphics, hovered, mouseX, mouseY);
        }
    }

}
