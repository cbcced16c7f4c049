/*
 * Runs a panel for packing the current world's map into a zip and choosing a zip to import. init()
 * reads the archive list, disk stats and orphan count, then lays out the panel, list and buttons.
 * The render pass and the mouse handlers both rely on the geometry that init() stores in fields.
 * Each frame draws five info lines, the scrolled archive list, an optional status line, a
 * clickable orphans line and the buttons. Clicks are tried in order: buttons, then the orphans
 * line, then list rows; picking an archive hands it to MapImportScreen. listScroll is clamped
 * against candidates and visibleRows whenever either can change.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.worlddata.WorldArchive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The map export/import panel.
 *
 * <p>Export packs the current world's map directory into the exports folder. The list shows the
 * archives found in the imports, exports and backups folders; clicking one, or dropping a zip on the
 * window, opens {@link MapImportScreen} to confirm the import. The panel buttons open the imports,
 * exports, backups and data folders with the OS file manager.
 */
public final class MapDataScreen extends Screen {
    public static final String TITLE = "screen.howtogo.mapdata";

    private static final int PAD = 10;
    private static final int GAP = 6;
    private static final int BUTTON_HEIGHT = 18;
    private static final int ROW_HEIGHT = 13;
    private static final int ROW_MARKER = 6;
    private static final int ROW_MARKER_STEP = ROW_MARKER + 3;
    /**
     * The number of text lines between the title and the list header: world, directory, the two
     * hints and the overwrite warning.
     */
    private static final int INFO_LINES = 5;
    private static final int LINE_HEIGHT = 11;

    /**
     * Locale.ROOT keeps the row timestamps in fixed ASCII digits whatever the game language is.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    private final Screen parent;
    /** Archives of every origin, newest first. Refreshed after an export. */
    private List<MapDataTransfer.Candidate> candidates;
    /**
     * Null when no world was loaded at init(); the directory line then omits the file count and
     * size.
     */
    private MapDataTransfer.DataStats stats;
    /**
     * Null means no status line is drawn; export, import and drop failures replace it.
     */
    private Component status;
    private boolean statusError;

    /** Orphaned places counted by {@link PlaceDetailStore}; the orphans line opens their screen. */
    private int orphanCount;
    /** Y of the orphans line, recorded in {@link #extractRenderState} and read by {@code mouseClicked}. */
    private int orphanLineY;

    /**
     * Panel and list geometry is written by init() and read by the render pass, rowAt() and
     * mouseScrolled(), so it is stale until init() runs again after a resize.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * At least 1; listH is always a whole number of rows, so the last row is never cut off.
     */
    private int visibleRows;
    /**
     * Index of the first candidate shown; kept within 0..max(0, candidates.size() - visibleRows).
     */
    private int listScroll;
    /**
     * Empty until init() runs, so clicks before layout fall straight through to the list and
     * super.
     */
    private List<PanelButton> buttons = List.of();

    public MapDataScreen(Screen parent) {
        super(Component.translatable(TITLE));
        this.parent = parent;
    }

    /** Seed a status line to show when the screen opens. */
    public MapDataScreen withStatus(Component message, boolean error) {
        this.status = message;
        this.statusError = error;
        return this;
    }

    /** The screen this panel returns to. */
    Screen parentScreen() {
        return parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        candidates = MapDataTransfer.candidates();
        stats = MapDataTransfer.worldLoaded() ? MapDataTransfer.dataStats() : null;
        orphanCount = PlaceDetailStore.orphanCount();
        // This clamp still uses the visibleRows from the previous layout (0 on first open). The
        // clamp after the layout is what applies the new row count.
        listScroll = clampScroll(listScroll);

        // The panel is capped at 440x300 and keeps 8 px free on each side. In a 456x316 window it
        // fills 440x300 at (8, 8).
        panelW = Math.min(440, width - 16);
        panelH = Math.min(300, height - 16);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        // Layout is computed bottom-up for the buttons and top-down for the text. With panelY 8
        // and panelH 300: buttonBottom 280, row1Y 256, infoTop 33, listHeader 93, listY 105.
        int buttonBottom = panelY + panelH - PAD - BUTTON_HEIGHT;
        int row1Y = buttonBottom - BUTTON_HEIGHT - GAP;
        int infoTop = panelY + PAD + LINE_HEIGHT + 4;
        int listHeader = infoTop + INFO_LINES * LINE_HEIGHT + 5;

        listX = panelX + PAD;
        listW = panelW - PAD * 2;
        listY = listHeader + LINE_HEIGHT + 1;
        // 26 px above the first button row are reserved: a 4 px gap, the status line and the
        // orphans line. In the example, (256 - 26) - 105 = 125, giving 9 rows and a listH of 117.
        int listHeight = (row1Y - 26) - listY;
        visibleRows = Math.max(1, listHeight / ROW_HEIGHT);
        listH = visibleRows * ROW_HEIGHT;
        listScroll = clampScroll(listScroll);

        // Row 1: export and the imports folder. Row 2: the exports, backups and data folders, then Done.
        int actionW = (panelW - PAD * 2 - GAP) / 2;
        // Three gaps separate four buttons. With panelW 440, actionW is (440-20-6)/2 = 207 and
        // sideW is (440-20-18)/4 = 100.
        int sideW = (panelW - PAD * 2 - GAP * 3) / 4;
        buttons = List.of(
                new PanelButton(panelX + PAD, row1Y, actionW, BUTTON_HEIGHT,
                        Component.translatable("screen.howtogo.mapdata.export"),
                        PanelButton.Kind.PRIMARY, this::export),
                new PanelButton(panelX + PAD + actionW + GAP, row1Y, actionW, BUTTON_HEIGHT,
                        Component.translatable("screen.howtogo.mapdata.open_imports"),
                        PanelButton.Kind.NEUTRAL, () -> MapDataTransfer.openFolder(MapDataTransfer.importsDirectory())),
                new PanelButton(panelX + PAD, buttonBottom, sideW, BUTTON_HEIGHT,
                        Component.translatable("screen.howtogo.mapdata.open_exports"),
                        PanelButton.Kind.NEUTRAL, () -> MapDataTransfer.openFolder(MapDataTransfer.exportsDirectory())),
                new PanelButton(panelX + PAD + sideW + GAP, buttonBottom, sideW, BUTTON_HEIGHT,
                        Component.translatable("screen.howtogo.mapdata.open_backups"),
                        PanelButton.Kind.NEUTRAL, () -> MapDataTransfer.openFolder(MapDataTransfer.backupsDirectory())),
                new PanelButton(panelX + PAD + (sideW + GAP) * 2, buttonBottom, sideW, BUTTON_HEIGHT,
                        Component.translatable("screen.howtogo.mapdata.open_data"),
                        PanelButton.Kind.NEUTRAL, () -> MapDataTransfer.openFolder(MapDataTransfer.dataDirectory())),
                new PanelButton(panelX + PAD + (sideW + GAP) * 3, buttonBottom, sideW, BUTTON_HEIGHT,
                        Component.translatable("gui.done"),
                        PanelButton.Kind.NEUTRAL, this::onClose));
    }

    private void export() {
        try {
            WorldArchive.Packed packed = MapDataTransfer.exportNow();
            // Shows the archive's file name, its file count and its human-readable size.
            this.status = Component.translatable("screen.howtogo.mapdata.exported",
                    packed.file.getFileName().toString(), packed.files, MapDataTransfer.humanSize(packed.bytes));
            this.statusError = false;
            // A fresh export belongs in the import list too — offer it straight away.
            this.candidates = MapDataTransfer.candidates();
            this.stats = MapDataTransfer.dataStats();
            // The list may have grown, so the scroll is re-checked against the new size.
            this.listScroll = clampScroll(listScroll);
        } catch (IOException | RuntimeException failure) {
            HowToGo.LOGGER.warn("[HowToGo] map export failed: {}", failure.toString());
            this.status = Component.translatable("screen.howtogo.mapdata.failed", MapDataTransfer.describe(failure));
            this.statusError = true;
        }
    }

    /** Read {@code archive} and open the confirmation screen for it; an unreadable archive sets an error status. */
    private void askToImport(Path archive) {
        try {
            // The archive is inspected before the screen is switched, so an unreadable zip keeps
            // this panel open and shows the reason. MapImportScreen receives both this panel and
            // the original parent.
            WorldArchive.Contents contents = MapDataTransfer.inspect(archive);
            Screens.set(new MapImportScreen(this, parent, archive, contents));
        } catch (IOException | RuntimeException failure) {
            HowToGo.LOGGER.warn("[HowToGo] could not read map archive {}: {}", archive, failure.toString());
            this.status = Component.translatable("screen.howtogo.mapdata.import_unreadable",
                    archive.getFileName().toString(), MapDataTransfer.describe(failure));
            this.statusError = true;
        }
    }

    /** Offers the first dropped {@code .zip} for import. */
    @Override
    public void onFilesDrop(List<Path> paths) {
        for (Path path : paths) {
            // The extension test ignores case, so "MAP.ZIP" matches. Entries that are not regular
            // files, such as folders, are skipped.
            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
            if (name.endsWith(".zip") && Files.isRegularFile(path)) {
                askToImport(path);
                return;
            }
        }
        // Reached only when no dropped path qualifies, including an empty list.
        this.status = Component.translatable("screen.howtogo.mapdata.drop_not_zip");
        this.statusError = true;
    }

    private void openOrphans() {
        Screens.set(new PlaceOrphanScreen(this));
    }

    /**
     * Uses orphanLineY from the last frame and is false whenever there are no orphans. The hit
     * area spans the list width and one line of height.
     */
    private boolean overOrphanLine(double mouseX, double mouseY) {
        return orphanCount > 0
                && mouseX >= listX && mouseX < listX + listW
                && mouseY >= orphanLineY && mouseY < orphanLineY + LINE_HEIGHT;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only the left button is handled here, and a panel button wins over the orphans line,
        // which wins over a list row.
        if (button == MouseButton.LEFT) {
            for (PanelButton candidate : buttons) {
                if (candidate.click(mouseX, mouseY)) {
                    return true;
                }
            }
            if (overOrphanLine(mouseX, mouseY)) {
                openOrphans();
                return true;
            }
            int row = rowAt(mouseX, mouseY);
            // rowAt already returns -1 outside the list; the size check guards the get() call.
            if (row >= 0 && row < candidates.size()) {
                askToImport(candidates.get(row).file);
                return true;
            }
        }
        // Unhandled clicks go to super as a rebuilt event with the same coordinates and button, 0
        // as the second MouseButtonInfo argument, and false for the double-click flag.
        return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            // Only the sign counts, so each wheel event moves exactly one row. Scrolling up
            // (positive) lowers listScroll, which shows newer archives.
            int step = (int) Math.signum(scrollY);
            if (step != 0) {
                listScroll = clampScroll(listScroll - step);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) {
            return -1;
        }
        // With mouseY = listY + 30 and listScroll 4, row is 30/13 = 2 and the index is 6. Past the
        // last candidate the result is -1.
        int row = (int) ((mouseY - listY) / ROW_HEIGHT);
        int index = listScroll + row;
        return row >= 0 && row < visibleRows && index < candidates.size() ? index : -1;
    }

    private int clampScroll(int scroll) {
        // Twenty candidates with nine visible rows allow a scroll of 0..11; fewer candidates than
        // rows pins the scroll at 0.
        int maximum = Math.max(0, candidates.size() - visibleRows);
        return Mth.clamp(scroll, 0, maximum);
    }

    @Override
    public void onClose() {
        Screens.set(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, UiTheme.windowEdge());
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, UiTheme.panelSolid());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        int x = panelX + PAD;
        int room = panelW - PAD * 2;
        int y = panelY + PAD;
        // Clamped again each frame, because the candidate list can be replaced between frames.
        listScroll = clampScroll(listScroll);

        graphics.text(font, title, x, y, UiTheme.title(), false);
        y += LINE_HEIGHT + 4;

        drawLine(graphics, x, y, room,
                Component.translatable("screen.howtogo.mapdata.world", WorldFiles.currentWorldKey()),
                UiTheme.text());
        y += LINE_HEIGHT;

        // Only the last path element of the data directory is shown; "?" stands in when no world
        // is loaded.
        String directory = MapDataTransfer.worldLoaded() ? MapDataTransfer.dataDirectory().getFileName().toString() : "?";
        Component directoryLine = stats == null
                ? Component.translatable("screen.howtogo.mapdata.directory_only", directory)
                : Component.translatable("screen.howtogo.mapdata.directory", directory, stats.files,
                MapDataTransfer.humanSize(stats.bytes));
        drawLine(graphics, x, y, room, directoryLine, UiTheme.textSecondary());
        y += LINE_HEIGHT;

        drawLine(graphics, x, y, room, Component.translatable("screen.howtogo.mapdata.export_hint"), UiTheme.textSecondary());
        y += LINE_HEIGHT;
        drawLine(graphics, x, y, room, Component.translatable("screen.howtogo.mapdata.import_hint"), UiTheme.textSecondary());
        y += LINE_HEIGHT;
        drawLine(graphics, x, y, room, Component.translatable("screen.howtogo.mapdata.overwrite_warning"), UiTheme.note());

        // The header sits in the line reserved above listY, at the listHeader position computed in
        // init().
        int headerY = listY - LINE_HEIGHT - 1;
        drawLine(graphics, x, headerY, room,
                Component.translatable("screen.howtogo.mapdata.list", candidates.size()), UiTheme.textSecondary());
        drawList(graphics, mouseX, mouseY);

        int statusY = listY + listH + 4;
        if (status != null) {
            drawLine(graphics, x, statusY, room, status, statusError ? UiTheme.error() : UiTheme.okSoft());
        }
        // The orphans line is clickable when there are orphans: it opens the orphan screen.
        orphanLineY = statusY + LINE_HEIGHT;
        boolean overOrphans = overOrphanLine(mouseX, mouseY);
        // Accent colours are used only when there are orphans to open; otherwise the faint colour
        // signals that the line does nothing.
        int orphanColour = orphanCount > 0 ? (overOrphans ? UiTheme.accentHover() : UiTheme.accent()) : UiTheme.textFaint();
        String orphanLine = PlaceText.ellipsis(font,
                Component.translatable("screen.howtogo.mapdata.orphans", orphanCount).getString(), room);
        graphics.text(font, orphanLine, x, orphanLineY, orphanColour, false);

        drawButtons(graphics, mouseX, mouseY);
    }

    private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (PanelButton button : buttons) {
            button.render(graphics, font, mouseX, mouseY);
        }
    }

    private void drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (candidates.isEmpty()) {
            drawLine(graphics, listX, listY, listW,
                    Component.translatable("screen.howtogo.mapdata.no_archives"), UiTheme.textFaint());
            return;
        }
        int hovered = rowAt(mouseX, mouseY);
        // The scissor clips row text to the list rectangle.
        graphics.enableScissor(listX, listY, listX + listW, listY + listH);
        for (int row = 0; row < visibleRows && listScroll + row < candidates.size(); row++) {
            int index = listScroll + row;
            MapDataTransfer.Candidate candidate = candidates.get(index);
            int rowY = listY + row * ROW_HEIGHT;
            // Rows are filled one pixel short of ROW_HEIGHT, which leaves a one-pixel gap between
            // rows.
            graphics.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 1, UiTheme.rowSurface());
            if (index == hovered) {
                graphics.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 1, UiTheme.selection());
            }
            // The marker's tint says which folder the file came from.
            HudDraw.drawRowMarker(graphics, listX + 2, rowY + 3, ROW_MARKER, originColour(candidate));
            String fileName = candidate.file.getFileName().toString();
            graphics.text(font, font.plainSubstrByWidth(fileName, listW - 4 - ROW_MARKER_STEP),
                    listX + 2 + ROW_MARKER_STEP, rowY + 2, index == hovered ? UiTheme.onSelection() : UiTheme.text(), false);
            // The detail text starts 6 px after the name, or after the truncated name width. For
            // listW 420 and a 150 px name, nameRoom is 156 and the detail gets max(8, 420-156-4-9)
            // = 251 px.
            int nameRoom = Math.min(font.width(fileName), listW - 4 - ROW_MARKER_STEP) + 6;
            String detail = detailOf(candidate);
            int detailColor = index == hovered
                    ? UiTheme.onSelectionDetail()
                    : (candidate.origin == MapDataTransfer.Origin.BACKUP ? UiTheme.note() : UiTheme.textFaint());
            graphics.text(font, font.plainSubstrByWidth(detail, Math.max(8, listW - nameRoom - 4 - ROW_MARKER_STEP)),
                    listX + 2 + ROW_MARKER_STEP + nameRoom, rowY + 2, detailColor, false);
        }
        graphics.disableScissor();
        // The counter is drawn only when the list overflows, right-aligned on the header line. For
        // example, "9/20" means rows up to the ninth of twenty are shown.
        if (candidates.size() > visibleRows) {
            String count = (Math.min(candidates.size(), listScroll + visibleRows)) + "/" + candidates.size();
            graphics.text(font, count, listX + listW - font.width(count), listY - LINE_HEIGHT - 1, UiTheme.textFaint(), false);
        }
    }

    /** The tint of a row's marker, keyed by where the file came from, not by its content. */
    private static int originColour(MapDataTransfer.Candidate candidate) {
        // The switch covers every Origin constant, so a new constant will not compile until it has
        // a colour.
        return switch (candidate.origin) {
            case IMPORTS -> UiTheme.accent();
            case EXPORTS -> UiTheme.ok();
            case BACKUP -> UiTheme.note();
        };
    }

    /** Origin, world, date and size for one row. */
    private String detailOf(MapDataTransfer.Candidate candidate) {
        WorldArchive.Manifest manifest = candidate.manifest;
        // Falls back to the translated "no manifest" text when the manifest is missing, has no
        // world, or has a blank world.
        String world = manifest != null && manifest.world != null && !manifest.world.isBlank()
                ? manifest.world
                : Component.translatable("screen.howtogo.mapdata.no_manifest").getString();
        // The modified millis are shown in the system time zone, for example as "2024-01-31
        // 14:05".
        String when = STAMP.format(Instant.ofEpochMilli(candidate.modified).atZone(ZoneId.systemDefault()));
        String origin = Component.translatable(candidate.origin.translation).getString();
        return Component.translatable("screen.howtogo.mapdata.entry_origin", origin, world, when, MapDataTransfer.humanSize(candidate.bytes).getString()).getString();
    }

    private void drawLine(GuiGraphicsExtractor graphics, int x, int y, int room, Component text, int colour) {
        // Text that does not fit is cut to the available width in pixels, without an ellipsis;
        // only the orphans line uses PlaceText.ellipsis.
        graphics.text(font, font.plainSubstrByWidth(text.getString(), room), x, y, colour, false);
    }
}
