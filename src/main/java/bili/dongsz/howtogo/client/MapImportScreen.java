package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.worlddata.WorldArchive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * The confirmation step of a map-data import.
 *
 * <p>It says plainly that the import overwrites the data of the world you are in, names
 * that world and its data directory, and says what is inside the archive. Cancel returns
 * to the screen it was opened from without importing anything.</p>
 */
public final class MapImportScreen extends Screen {

    /** Translation key for the title. */
    public static final String TITLE = "screen.howtogo.import_confirm";

    private static final int PAD = 10;
    private static final int GAP = 8;
    private static final int LINE_HEIGHT = 11;
    private static final int BUTTON_HEIGHT = 20;

    /** The screen to return to on Cancel. */
    private final Screen cancelTo;
    /** The parent of the map data screen shown once the import completes. */
    private final Screen nextParent;
    /** The archive that will be imported. */
    private final Path archive;
    /** What the archive contains. */
    private final WorldArchive.Contents contents;

    /** The outcome of a failed attempt, if any. */
    private Component error;
    private List<PanelButton> buttons = List.of();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public MapImportScreen(Screen cancelTo, Screen nextParent, Path archive,
        WorldArchive.Contents contents) {
        super(Component.translatable(TITLE));
        this.cancelTo = cancelTo;
        this.nextParent = nextParent;
        this.archive = archive;
        this.contents = contents;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    protected void init() {
        // At least 8 px of margin stays on each side, so a 300 px wide window gives panelW 284 and
        // panelX 8.
        panelW = Math.min(400, this.width - 16);
        panelH = Math.min(264, this.height - 16);
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;

        // The button row sits PAD above the bottom edge of the panel.
        int buttonY = panelY + panelH - PAD - BUTTON_HEIGHT;
        // A destructive confirm wins the width; Cancel is the calm escape.
        int confirmW = Math.min(190, (panelW - 2 * PAD - GAP) / 2);
        // Cancel takes what is left after Confirm and the gap, capped at 110. For panelW 400:
        // confirmW = min(190, 186) = 186, cancelW = min(110, 186) = 110, totalW = 304, startX =
        // panelX + 48.
        int cancelW = Math.min(110, panelW - 2 * PAD - GAP - confirmW);
        int totalW = confirmW + GAP + cancelW;
        int startX = panelX + (panelW - totalW) / 2;

        PanelButton confirm = new PanelButton(startX, buttonY, confirmW, BUTTON_HEIGHT,
            Component.translatable(TITLE + ".confirm"), PanelButton.Kind.DANGER, this::confirm);
        PanelButton cancel = new PanelButton(startX + confirmW + GAP, buttonY, cancelW, BUTTON_HEIGHT,
            Component.translatable("gui.cancel"), PanelButton.Kind.NEUTRAL,
            () -> Screens.set(cancelTo));
        // List order is hit-test order in mouseClicked; the first button that takes the click
        // wins.
        buttons = List.of(confirm, cancel);
    }

    /** Runs the import and opens the map data screen with its outcome. */
    private void confirm() {
        // Any IOException or RuntimeException keeps this screen open with an error line, so the
        // user can try again or cancel.
        try {
            MapDataTransfer.Imported done = MapDataTransfer.importNow(archive);
            // The backup file is named only when importNow made one; otherwise a key without that
            // argument is used.
            Component summary = done.backup == null
                ? Component.translatable("screen.howtogo.mapdata.imported_no_backup",
                    archive.getFileName().toString(),
                    done.contents.files(),
                    MapDataTransfer.humanSize(done.contents.bytes))
                : Component.translatable("screen.howtogo.mapdata.imported",
                    archive.getFileName().toString(),
                    done.contents.files(),
                    MapDataTransfer.humanSize(done.contents.bytes),
                    done.backup.file.getFileName().toString());

            // Return to the map data screen, showing the summary.
            Screens.set(new MapDataScreen(nextParent).withStatus(summary, false));
        } catch (IOException | RuntimeException failed) {
            // Only the exception's toString is logged, not its stack trace.
            HowToGo.LOGGER.warn("[HowToGo] map import from {} failed: {}", archive, failed.toString());
            error = Component.translatable("screen.howtogo.mapdata.failed",
                MapDataTransfer.describe(failed));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();

        // Only the left button reaches the panel buttons, and a button that takes the click
        // consumes it.
        if (button == MouseButton.LEFT) {
            for (PanelButton btn : buttons) {
                if (btn.click(mx, my)) {
                    return true;
                }
            }
        }
        // Other clicks go on to Screen with a rebuilt event: modifiers 0 and doubleClick false.
        return super.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)), false);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The edge is filled one pixel larger and the solid panel is drawn over it, leaving a 1 px
        // border.
        graphics.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1,
            UiTheme.windowEdge());
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, UiTheme.panelSolid());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Text and buttons are drawn after the superclass pass, so they sit on top of what it
        // draws.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        int x = panelX + PAD;
        int w = panelW - 2 * PAD;
        int y = panelY + PAD;

        graphics.text(font, title, x, y, UiTheme.title(), false);
        y += LINE_HEIGHT + 5;

        // The plain warning, loud because overwriting is the one irreversible thing here.
        drawLine(graphics, x, y, w, Component.translatable("screen.howtogo.mapdata.overwrite_loud"),
            UiTheme.error());
        y += LINE_HEIGHT + 3;

        // An archive from the backups folder says so.
        if (isBackup()) {
            drawLine(graphics, x, y, w, Component.translatable(TITLE + ".backup"),
                UiTheme.note());
            y += LINE_HEIGHT + 1;
        }

        // The world being overwritten, and the directory it will change.
        String worldName = WorldFiles.currentWorldKey();
        // dataDirectory() is asked for only while a world is loaded; otherwise the line shows "?".
        String dataDir = MapDataTransfer.worldLoaded()
            ? MapDataTransfer.dataDirectory().getFileName().toString()
            : "?";
        drawLine(graphics, x, y, w, Component.translatable(
            "screen.howtogo.import_confirm.current", worldName), UiTheme.text());
        y += LINE_HEIGHT;
        drawLine(graphics, x, y, w, Component.translatable(
            "screen.howtogo.mapdata.directory_only", dataDir), UiTheme.textSecondary());
        y += LINE_HEIGHT + 4;

        // What is in the archive.
        drawLine(graphics, x, y, w, Component.translatable(
            "screen.howtogo.import_confirm.archive", archive.getFileName().toString()),
            UiTheme.text());
        y += LINE_HEIGHT;
        drawLine(graphics, x, y, w, originLine(), UiTheme.textSecondary());
        y += LINE_HEIGHT;
        drawLine(graphics, x, y, w, contentsLine(), UiTheme.textSecondary());
        y += LINE_HEIGHT;
        drawLine(graphics, x, y, w, fileNamesLine(), UiTheme.textFaint());
        y += LINE_HEIGHT + 4;

        // What will not matter, and what is being protected.
        drawLine(graphics, x, y, w, Component.translatable("screen.howtogo.mapdata.name_ignored"),
            UiTheme.note());
        y += LINE_HEIGHT;
        drawLine(graphics, x, y, w, Component.translatable("screen.howtogo.mapdata.backup_note"),
            UiTheme.accentSoft());

        // A failed attempt explains itself above the buttons.
        if (error != null) {
            // The error line is anchored to the button row, not to y, so it always sits one line
            // plus 4 px above the buttons.
            int errorY = panelY + panelH - PAD - BUTTON_HEIGHT - LINE_HEIGHT - 4;
            drawLine(graphics, x, errorY, w, error, UiTheme.error());
        }

        drawButtons(graphics, mouseX, mouseY);
    }

    private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (PanelButton btn : buttons) {
            btn.render(graphics, font, mouseX, mouseY);
        }
    }

    /**
     * At most four names are listed; any more are shown as an ellipsis.
     */
    private static final int NAMES_SHOWN = 4;

    /**
     * Whether the archive lies inside the backups folder. Decided by path alone; the
     * file is not read.
     */
    private boolean isBackup() {
        try {
            // Both paths are made absolute and normalized so that relative forms and ".." segments
            // compare equal. Path.startsWith matches whole name elements, so "backups2" does not
            // count as inside "backups".
            return archive.toAbsolutePath().normalize().startsWith(
                MapDataTransfer.backupsDirectory().toAbsolutePath().normalize());
        } catch (RuntimeException unreadable) {
            // If a path cannot be resolved, the archive counts as not a backup; only the note line
            // depends on this.
            return false;
        }
    }

    private Component originLine() {
        WorldArchive.Manifest manifest = contents.manifest;
        // The fallback goes in three steps: no world name gives "unknown", a name without a time
        // gives the name only, and both give name and time.
        if (manifest == null || manifest.world == null || manifest.world.isBlank()) {
            return Component.translatable("screen.howtogo.import_confirm.origin_unknown");
        }
        if (manifest.exportedAt == null || manifest.exportedAt.isBlank()) {
            return Component.translatable("screen.howtogo.import_confirm.origin", manifest.world);
        }
        return Component.translatable("screen.howtogo.import_confirm.origin_time",
            manifest.world, manifest.exportedAt);
    }

    private Component contentsLine() {
        String size = MapDataTransfer.humanSize(contents.bytes).getString();
        // The ignored count is shown only when it is nonzero.
        return contents.ignored == 0
            ? Component.translatable("screen.howtogo.import_confirm.contents", contents.files(), size)
            : Component.translatable("screen.howtogo.import_confirm.contents_ignored",
                contents.files(), size, contents.ignored);
    }

    private Component fileNamesLine() {
        List<String> names = new ArrayList<>();
        for (WorldArchive.Item item : contents.items) {
            if (names.size() >= NAMES_SHOWN) {
                break;
            }
            names.add(item.name);
        }
        String list = String.join(", ", names);
        // The ellipsis is added when the archive has more files than were listed, e.g. 6 files
        // gives "a, b, c, d, …".
        if (contents.files() > names.size()) {
            list = list + ", \u2026";
        }
        return Component.translatable("screen.howtogo.import_confirm.files", list);
    }

    private void drawLine(GuiGraphicsExtractor graphics, int x, int y, int w, Component text, int color) {
        // Text is cut to fit width w and drawn as a plain string, so any styling in the component
        // is dropped.
        graphics.text(font, font.plainSubstrByWidth(text.getString(), w), x, y, color, false);
    }
}
