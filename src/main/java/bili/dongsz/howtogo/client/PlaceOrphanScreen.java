/*
 * Reads the orphaned place details from PlaceDetailStore each time init runs, lays out a centred
 * panel sized to the window, and draws a scrollable list of rows, each with its own delete
 * control. A left click goes to the back button first and then to the delete hit test. The first
 * click on a row's delete arms that key, and a second click on the same key removes it from the
 * store and re-reads the list. Scroll offset, armed key and status are fields, so they survive
 * re-init, and clampScroll pulls the offset back into range whenever the list or the row count
 * changes.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.place.PlaceKey;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Lists stored place details whose place no longer exists and lets each one be deleted with a
 * confirming second click. The list is re-read from the store every time the screen is opened.
 */
public final class PlaceOrphanScreen extends Screen {

    /**
     * Doubles as the translation key for the screen title passed to the superclass.
     */
    public static final String TITLE = "screen.howtogo.orphans";

    private static final int PAD = 10;
    private static final int GAP = 6;
    private static final int BUTTON_HEIGHT = 18;
    private static final int LINE_HEIGHT = 11;

    /* One orphan rendered as two data lines plus a small margin. */
    private static final int ROW_HEIGHT = 27;
    private static final int ROW_TEXT_STEP = 11;
    private static final int DELETE_WIDTH = 44;
    private static final int DELETE_HEIGHT = 14;

    private final Screen parent;
    /**
     * Starts empty so that clampScroll and containsKey work before init has read the store.
     */
    private List<PlaceDetailStore.Orphan> orphans = List.of();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /** Visible slice of the orphan list. */
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Zero until init runs, so an early clampScroll allows an offset up to the full list size.
     */
    private int visibleRows;
    /**
     * Index of the orphan shown in the top visible row.
     */
    private int listScroll;
    private int statusLineY;

    private List<PanelButton> buttons = List.of();

    /** Armed for confirmation until another press elsewhere or a data change. */
    private PlaceKey armedKey;
    /**
     * Null until the first deletion; it then stays set and is drawn on the line above the back
     * button.
     */
    private Component status;

    public PlaceOrphanScreen(Screen parent) {
        super(Component.translatable(TITLE));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        orphans = PlaceDetailStore.orphans();
        listScroll = clampScroll(listScroll);
        // Drops an armed key whose orphan is gone from the fresh list, so no stale confirm state
        // lingers.
        if (armedKey != null && !containsKey(armedKey)) {
            armedKey = null;
        }

        // Caps the panel at 440 by 300 and keeps at least an 8-pixel margin on each side of the
        // window.
        panelW = Math.min(440, width - 16);
        panelH = Math.min(300, height - 16);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        final int bottomY = panelY + panelH - PAD - BUTTON_HEIGHT;
        listX = panelX + PAD;
        listW = panelW - PAD * 2;
        final int textY = panelY + PAD;
        final int hintY = textY + LINE_HEIGHT + 2;
        listY = hintY + LINE_HEIGHT + 4;
        statusLineY = bottomY - LINE_HEIGHT - 2;
        final int endY = statusLineY - GAP;
        // With panelY 0 and panelH 300: listY = 38, bottomY = 272, statusLineY = 259, endY = 253,
        // and (253 - 38) / 27 = 7 rows, giving listH = 189.
        visibleRows = Math.max(1, (endY - listY) / ROW_HEIGHT);
        listH = visibleRows * ROW_HEIGHT;
        listScroll = clampScroll(listScroll);

        final int buttonW = Math.min(160, listW);
        buttons = List.of(new PanelButton(panelX + (panelW - buttonW) / 2, bottomY, buttonW, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.orphans.back"), PanelButton.Kind.NEUTRAL,
                this::onClose));
    }

    private void delete(PlaceDetailStore.Orphan orphan) {
        PlaceDetailStore.remove(orphan.key());
        // Re-read rather than edited in place, so the list matches the store after the removal.
        orphans = PlaceDetailStore.orphans();
        armedKey = null;
        status = Component.translatable("screen.howtogo.orphans.deleted");
        // The list is now one shorter, so an offset showing the last page could point past the end
        // without this clamp.
        listScroll = clampScroll(listScroll);
    }

    @Override
    public void onClose() {
        Screens.set(parent);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        final double mouseX = event.x();
        final double mouseY = event.y();
        final int button = event.button();
        // Only the left button (0) reaches the panel buttons and delete controls; every other
        // button goes straight to the base screen.
        if (button == MouseButton.LEFT) {
            for (PanelButton control : buttons) {
                if (control.click(mouseX, mouseY)) {
                    return true;
                }
            }
            // Checked only after every panel button has declined the click.
            final int target = deleteIndexAt(mouseX, mouseY);
            if (target >= 0) {
                final PlaceDetailStore.Orphan chosen = orphans.get(target);
                // A click on a different row's delete control moves the armed state to that row
                // instead of deleting.
                if (chosen.key().equals(armedKey)) {
                    delete(chosen);
                } else {
                    armedKey = chosen.key();
                }
                return true;
            }
            // A left press that hits nothing here disarms before the base screen handles it.
            armedKey = null;
        }
        // Forwards a fresh event built from the same position and button, with doubleClick passed
        // as false.
        return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input outside the list rectangle goes to the base screen untouched.
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // signum turns any wheel magnitude into one row per event; scrollY 1.0 moves listScroll
        // from 3 to 2.
        final int direction = (int) Math.signum(scrollY);
        if (direction != 0) {
            listScroll = clampScroll(listScroll - direction);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int rowIndexAt(double mouseX, double mouseY) {
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) {
            return -1;
        }
        // mouseY = listY + 60 gives row 2, and with listScroll 3 that is index 5.
        final int row = (int) ((mouseY - listY) / ROW_HEIGHT);
        final int index = listScroll + row;
        // Empty slots below the last orphan return -1, so clicks and hover there do nothing.
        return row < 0 || row >= visibleRows || index >= orphans.size() ? -1 : index;
    }

    private int deleteIndexAt(double mouseX, double mouseY) {
        final int index = rowIndexAt(mouseX, mouseY);
        if (index < 0) {
            return -1;
        }
        // Top of the delete control, 2 pixels below the row top, which matches drawDeleteButton.
        final int rowY = listY + (index - listScroll) * ROW_HEIGHT + 2;
        final int buttonX = deleteX();
        return mouseX >= buttonX && mouseX < buttonX + DELETE_WIDTH
                && mouseY >= rowY && mouseY < rowY + DELETE_HEIGHT ? index : -1;
    }

    private int deleteX() {
        // Right-aligns the delete control 4 pixels inside the list edge; badge, id and summary
        // widths are all measured against this.
        return listX + listW - 4 - DELETE_WIDTH;
    }

    private int clampScroll(int value) {
        // With 10 orphans and 7 rows the maximum is 3; when the list fits it is 0.
        final int max = Math.max(0, orphans.size() - visibleRows);
        return Mth.clamp(value, 0, max);
    }

    private boolean containsKey(PlaceKey key) {
        for (PlaceDetailStore.Orphan orphan : orphans) {
            if (orphan.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws a 1-pixel border by filling a rectangle one pixel larger, then painting the panel
        // over it.
        graphics.fill(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1,
                UiTheme.windowEdge());
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, UiTheme.panelSolid());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Clamped every frame as well, so a change in list size never shows an offset past the
        // end.
        listScroll = clampScroll(listScroll);

        graphics.text(font, title, panelX + PAD, panelY + PAD, UiTheme.title(), false);
        final String hint = Component.translatable("screen.howtogo.orphans.hint").getString();
        graphics.text(font, PlaceText.ellipsis(font, hint, listW), panelX + PAD,
                panelY + PAD + LINE_HEIGHT + 2, UiTheme.textSecondary(), false);

        if (orphans.size() > visibleRows) {
            // Shows the last visible position over the total; listScroll 3 with 7 rows and 10
            // orphans reads 10/10.
            final String indicator = Math.min(orphans.size(), listScroll + visibleRows) + "/" + orphans.size();
            graphics.text(font, indicator, listX + listW - font.width(indicator), panelY + PAD,
                    UiTheme.textFaint(), false);
        }

        drawList(graphics, mouseX, mouseY);

        if (status != null) {
            drawLine(graphics, listX, statusLineY, listW, status, UiTheme.okSoft());
        }

        drawButtons(graphics, mouseX, mouseY);
    }

    private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (PanelButton control : buttons) {
            control.render(graphics, font, mouseX, mouseY);
        }
    }

    private void drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // With no orphans, one faint notice replaces the rows and the scissor is never enabled.
        if (orphans.isEmpty()) {
            drawLine(graphics, listX, listY, listW, Component.translatable("screen.howtogo.orphans.none"),
                    UiTheme.textFaint());
            return;
        }
        final int hovered = rowIndexAt(mouseX, mouseY);

        // Clips row drawing to the list rectangle; it is disabled again after the loop.
        graphics.enableScissor(listX, listY, listX + listW, listY + listH);
        for (int row = 0; row < visibleRows && listScroll + row < orphans.size(); row++) {
            final int index = listScroll + row;
            final PlaceDetailStore.Orphan orphan = orphans.get(index);
            final PlaceKey key = orphan.key();
            final int rowY = listY + row * ROW_HEIGHT;
            // Stops 2 pixels short of ROW_HEIGHT, leaving a gap between rows.
            graphics.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 2, UiTheme.rowSurface());

            final String source = Destinations.sourceLabel(key.source());
            // The badge is the label width plus 8, capped so it ends before the delete control,
            // and never below 1.
            final int badgeW = Math.min(Math.max(1, deleteX() - listX - 8),
                    font.width(source) + 8);
            HudDraw.fillRounded(graphics, listX + 4, rowY + 3, listX + 4 + badgeW,
                    rowY + 13, 3, UiTheme.rowMarkedTint());
            final String sourceText = PlaceText.ellipsis(font, source, Math.max(1, badgeW - 6));
            graphics.text(font, sourceText, listX + 7, rowY + 5, UiTheme.textSecondary(), false);

            final int valueX = listX + 4 + badgeW + 6;
            // The id text runs from 6 pixels past the badge to 4 pixels before the delete control,
            // with at least 8 pixels allowed.
            final int valueTextW = Math.max(8, deleteX() - 4 - valueX);
            final String idText = Component.translatable("screen.howtogo.orphans.id", key.id()).getString();
            graphics.text(font, PlaceText.ellipsis(font, idText, valueTextW), valueX, rowY + 5,
                    UiTheme.text(), false);

            final int summaryWidth = Math.max(1, deleteX() - 8 - listX);
            final String detailText = PlaceText.summary(font, orphan.details().description(), summaryWidth);
            // A blank description summarises to an empty string, so the second line is left out.
            if (!detailText.isEmpty()) {
                graphics.text(font, detailText, listX + 4, rowY + 5 + ROW_TEXT_STEP,
                        UiTheme.textFaint(), false);
            }

            final boolean armed = key.equals(armedKey);
            // Repeats the hit rectangle from deleteIndexAt, so the highlight matches what a click
            // would hit.
            final boolean buttonHover = index == hovered && mouseX >= deleteX()
                    && mouseX < deleteX() + DELETE_WIDTH && mouseY >= rowY + 2
                    && mouseY < rowY + 2 + DELETE_HEIGHT;
            drawDeleteButton(graphics, rowY, armed, buttonHover);
        }
        graphics.disableScissor();
    }

    private void drawDeleteButton(GuiGraphicsExtractor graphics, int rowY, boolean armed, boolean hovered) {
        final int left = deleteX();
        final int top = rowY + 2;
        HudDraw.fillRounded(graphics, left, top, left + DELETE_WIDTH, top + DELETE_HEIGHT, 3,
                armed || hovered ? UiTheme.dangerHover() : UiTheme.danger());
        final String label = Component.translatable(armed
                ? "screen.howtogo.orphans.delete_confirm"
                : "screen.howtogo.orphans.delete").getString();
        // Cut to leave 2 pixels on each side, then centred on the measured width of what remains.
        final String fitted = font.plainSubstrByWidth(label, DELETE_WIDTH - 4);
        graphics.text(font, fitted, left + (DELETE_WIDTH - font.width(fitted)) / 2, top + 3,
                UiTheme.onSelection(), false);
    }

    private void drawLine(GuiGraphicsExtractor graphics, int x, int y, int width, Component line, int colour) {
        // Cuts at the width without adding an ellipsis, unlike the rows, which use
        // PlaceText.ellipsis.
        final String text = font.plainSubstrByWidth(line.getString(), width);
        graphics.text(font, text, x, y, colour, false);
    }
}
