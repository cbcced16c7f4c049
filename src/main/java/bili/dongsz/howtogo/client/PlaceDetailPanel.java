/*
 * Renders a place detail card — name with a favourite star, source chip, up to two rows of tag
 * pills, a wrapped description and a row or grid of action buttons — and maps later clicks back to
 * actions. Each render clears and refills two lists: faces, the labelled rectangles drawn
 * fills-first then text, and hits, the clickable areas. actionAt and contains read the geometry
 * left by the last render, and a null place leaves the panel undrawn so both report nothing.
 * preferredHeight estimates a card height for the same layout without drawing.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.place.PlaceDetails;
import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.route.Destination;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class PlaceDetailPanel {

    private static final int PAD = 6;

    private static final int LINE_HEIGHT = 10;

    private static final int PILL_HEIGHT = 10;

    private static final int BUTTON_HEIGHT = 16;

    private static final int STAR_BOX = 14;

    /**
     * Content narrower than this puts buttons two per row; at or above it all buttons share one
     * row.
     */
    private static final int ONE_ROW_BUTTONS_FROM = 224;

    public enum Action { NONE, FAVORITE, EDIT, NAVIGATE, BACK, DELETE }

    /**
     * STANDARD shows edit, navigate and back, but not delete.
     */
    public record Options(boolean edit, boolean navigate, boolean back, boolean delete) {

        public static final Options STANDARD = new Options(true, true, true, false);
    }

    /**
     * Clickable rectangle whose four edges all count as inside in actionAt.
     */
    private record Hit(int x1, int y1, int x2, int y2, Action action) {}

    /**
     * A rounded rectangle to fill plus its label, which is ellipsized and centred when drawn.
     */
    private record Face(int x, int y, int w, int h, int color, String label, int textColor) {}

    private final List<Hit> hits = new ArrayList<>();
    private final List<Face> faces = new ArrayList<>();
    private int cardX;
    private int cardY;
    private int cardW;
    private int cardH;
    /**
     * False until a render with a non-null place; while false, actionAt returns NONE and contains
     * returns false.
     */
    private boolean drawn;

    public void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int w, int h,
                       Destination place, PlaceDetails details, Options options, boolean confirmDelete,
                       int mouseX, int mouseY) {
        hits.clear();
        faces.clear();
        cardX = x;
        cardY = y;
        // Width and height are clamped to at least 1 only for contains; the drawing below uses w
        // and h unchanged.
        cardW = Math.max(1, w);
        cardH = Math.max(1, h);
        if (place == null) {
            drawn = false;
            return;
        }
        drawn = true;
        HudDraw.fillRounded(graphics, x, y, x + w, y + h, 4, UiTheme.panelSolid());
        HudDraw.outlineRounded(graphics, x, y, x + w, y + h, 4, UiTheme.windowEdge());

        final int cx = x + PAD;
        final int cw = Math.max(1, w - PAD * 2);

        int ty = y + PAD;
        // The star is centred in a STAR_BOX square at the right end of the title row, and its hit
        // box covers that whole square raised by 1 px.
        int starX = x + w - PAD - STAR_BOX / 2;
        int starY = ty + STAR_BOX / 2 - 3;
        hits.add(new Hit(x + w - PAD - STAR_BOX, ty - 1, x + w - PAD, ty + STAR_BOX - 1, Action.FAVORITE));
        // The name gets the content width less the star square and a 2 px gap.
        int nameW = Math.max(1, cw - STAR_BOX - 2);
        String name = PlaceText.ellipsis(font, place.name(), nameW);

        int chipY = ty + 11;
        String source = Destinations.sourceLabel(place.source());
        // Chip width is the text plus 5 px padding on each side, capped at the content width.
        int chipW = Math.min(cw, font.width(source) + 10);
        faces.add(new Face(cx, chipY, chipW, PILL_HEIGHT, UiTheme.selection(), source, UiTheme.onSelection()));

        int tagsTop = chipY + PILL_HEIGHT + 4;
        int tagsBottom = tagsTop;
        List<String> tags = details.tags();
        int row = 0;
        int px = cx;
        int shown = 0;
        // Tags flow left to right with 3 px gaps, wrapping when a pill would pass the right edge;
        // a pill that is first on its row (px == cx) never wraps, so an over-wide tag is still
        // placed, its width capped at cw.
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            int pillW = Math.min(cw, font.width(tag) + 8);
            if (px + pillW > cx + cw && px > cx) {
                row++;
                // At most two rows of tags are shown. The first pill that would start a third row
                // ends the loop, and the "+n" pill stays on the second row.
                if (row >= 2) {
                    row--;
                    break;
                }
                px = cx;
                tagsBottom = tagsTop + row * (PILL_HEIGHT + 3);
            }
            faces.add(new Face(px, tagsTop + row * (PILL_HEIGHT + 3), pillW, PILL_HEIGHT,
                    UiTheme.button(), tag, UiTheme.textSecondary()));
            px += pillW + 3;
            shown = i + 1;
        }
        // The "+n" pill counts the tags left out; if it doesn't fit after the last pill it
        // restarts at the left edge of that same row.
        if (shown < tags.size()) {
            String more = "+" + (tags.size() - shown);
            int moreW = font.width(more) + 8;
            if (px + moreW > cx + cw) {
                px = cx;
            }
            faces.add(new Face(px, tagsTop + row * (PILL_HEIGHT + 3), moreW, PILL_HEIGHT,
                    UiTheme.button(), more, UiTheme.textFaint()));
        }
        // Recomputed from the final row so the tag block ends 3 px below its last row, e.g. one
        // row gives tagsTop + 13.
        if (!tags.isEmpty()) {
            tagsBottom = tagsTop + (row + 1) * (PILL_HEIGHT + 3);
        }

        // Buttons are anchored to the card's bottom edge; e.g. four buttons in compact mode give
        // perRow=2, rows=2 and buttonsHeight = 2*16 + 4 = 36.
        List<Control> buttons = controls(options, place, confirmDelete);
        boolean compact = cw < ONE_ROW_BUTTONS_FROM;
        int perRow = compact ? 2 : Math.max(1, buttons.size());
        int rows = buttons.isEmpty() ? 0 : (buttons.size() + perRow - 1) / perRow;
        int buttonsHeight = rows * BUTTON_HEIGHT + Math.max(0, rows - 1) * 4;
        int buttonsTop = y + h - PAD - buttonsHeight;
        // A 12 px note line above the buttons is reserved only when delete is offered and the
        // place's source is automatic.
        boolean deleteLabelVisible = options.delete() && PlaceSources.isAutomatic(place.source());
        int deleteLabelTop = buttonsTop - (deleteLabelVisible ? 12 : 0);

        // The description starts 4 px below the tags, but when that leaves less than one line
        // above the note or buttons it is pulled up to keep one line, never higher than 4 px below
        // the chip.
        int descTop = tagsBottom + 4;
        if (descTop > deleteLabelTop - LINE_HEIGHT) {
            descTop = Math.max(chipY + PILL_HEIGHT + 4, deleteLabelTop - LINE_HEIGHT);
        }
        // Kept at or below descTop so the line count computed later can't go negative.
        int descBottom = Math.max(descTop, deleteLabelTop - 2);

        int gap = 4;
        // Buttons split the content width evenly after 4 px gaps; e.g. cw=200 and perRow=2 give
        // buttonW=98, and integer division can leave a pixel or two spare at the right.
        int buttonW = rows == 0 ? 0 : (cw - gap * (perRow - 1)) / perRow;
        for (int i = 0; i < buttons.size(); i++) {
            int bx = cx + (i % perRow) * (buttonW + gap);
            int by = buttonsTop + (i / perRow) * (BUTTON_HEIGHT + gap);
            Control button = buttons.get(i);
            buttons.set(i, button.withBounds(bx, by, buttonW));
            int fill;
            int textColor;
            // A disabled button gets muted colours, no hover and no hit entry, so a click on it
            // gives NONE.
            if (!button.enabled()) {
                fill = UiTheme.button();
                textColor = UiTheme.textFaint();
            } else if (button.action() == Action.NAVIGATE) {
                fill = UiTheme.accent();
                textColor = UiTheme.onSelection();
            } else if (button.action() == Action.DELETE) {
                fill = UiTheme.danger();
                textColor = UiTheme.onSelection();
            } else if (button.action() == Action.BACK) {
                fill = UiTheme.button();
                textColor = UiTheme.textStrong();
            } else {
                fill = UiTheme.button();
                textColor = UiTheme.textStrong();
            }
            // The hover test includes the right and bottom edges, matching how actionAt tests
            // hits.
            if (button.enabled() && mouseX >= bx && mouseX <= bx + buttonW
                    && mouseY >= by && mouseY <= by + BUTTON_HEIGHT) {
                fill = button.action() == Action.DELETE ? UiTheme.dangerHover() : UiTheme.buttonHover();
            }
            faces.add(new Face(bx, by, buttonW, BUTTON_HEIGHT, fill, button.label(), textColor));
            if (button.enabled()) {
                hits.add(new Hit(bx, by, bx + buttonW, by + BUTTON_HEIGHT, button.action()));
            }
        }

        // All fills are drawn before any text, so every label sits above every rectangle.
        for (Face face : faces) {
            HudDraw.fillRounded(graphics, face.x(), face.y(), face.x() + face.w(),
                    face.y() + face.h(), 3, face.color());
        }
        HudDraw.Drawing primitives = HudDraw.beginBlock(graphics);
        HudDraw.emitStar(primitives.sink, starX, starY, 4.5,
                details.favorite() ? UiTheme.accent() : UiTheme.textFaint());
        HudDraw.endBlock(graphics, primitives);
        graphics.text(font, name, cx, ty, UiTheme.textStrong(), false);
        for (Face face : faces) {
            String text = PlaceText.ellipsis(font, face.label(), Math.max(1, face.w() - 4));
            int textX = face.x() + Math.max(2, (face.w() - font.width(text)) / 2);
            graphics.text(font, text, textX, face.y() + (face.h() - 8) / 2, face.textColor(), false);
        }

        if (deleteLabelVisible) {
            graphics.text(font, Component.translatable("screen.howtogo.place_details.not_deletable").getString(),
                    cx, deleteLabelTop, UiTheme.textFaint(), false);
        }

        // The description gets as many 10 px lines as fit, e.g. 35 px of space gives 3; when the
        // wrapped text has more lines than that, the last shown line goes through ellipsis.
        int descLines = Math.max(0, (descBottom - descTop) / LINE_HEIGHT);
        if (isBlank(details.description())) {
            if (descLines > 0) {
                graphics.text(font, Component.translatable("screen.howtogo.place_details.empty").getString(),
                        cx, descTop, UiTheme.textFaint(), false);
            }
        } else {
            List<String> lines = PlaceText.wrap(font, details.description(), cw);
            for (int i = 0; i < lines.size() && i < descLines; i++) {
                String line = lines.get(i);
                if (i == descLines - 1 && lines.size() > descLines) {
                    line = PlaceText.ellipsis(font, line, cw);
                }
                graphics.text(font, line, cx, descTop + i * LINE_HEIGHT, UiTheme.text(), false);
            }
        }
    }

    /**
     * Returns the first hit holding the point, in insertion order: the star first, then enabled
     * buttons in layout order.
     */
    public Action actionAt(double mx, double my) {
        if (!drawn) {
            return Action.NONE;
        }
        for (Hit hit : hits) {
            if (mx >= hit.x1() && mx <= hit.x2() && my >= hit.y1() && my <= hit.y2()) {
                return hit.action();
            }
        }
        return Action.NONE;
    }

    public boolean contains(double mx, double my) {
        return drawn && mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH;
    }

    /**
     * Adds padding, the title row plus 6, up to two tag rows assuming about four tags per row, one
     * to four description lines, and one or two button rows, then clamps to 84–196; e.g. no tags,
     * blank description, compact width: 32 + 14 + 44 = 90, plus 6 gives 96.
     */
    public static int preferredHeight(Font font, int width, PlaceDetails details) {
        int contentW = Math.max(1, width - PAD * 2);
        int h = PAD * 2 + STAR_BOX + 6;
        List<String> tags = details.tags();
        if (!tags.isEmpty()) {
            h += Math.min(2, (tags.size() + 3) / 4) * (PILL_HEIGHT + 3);
        }
        String desc = details.description();
        int lines = desc.isBlank() ? 0 : PlaceText.lineCount(font, desc, contentW);
        h += Math.max(1, Math.min(4, lines)) * LINE_HEIGHT + 4;
        boolean compact = contentW < ONE_ROW_BUTTONS_FROM;
        h += (compact ? 2 : 1) * (BUTTON_HEIGHT + 4) + 4;
        return Math.max(84, Math.min(196, h + 6));
    }

    /**
     * Bounds start at zero and are set by withBounds during layout.
     */
    private record Control(Action action, String label, boolean enabled, int x, int y, int w) {

        Control withBounds(int x, int y, int w) {
            return new Control(action, label, enabled, x, y, w);
        }
    }

    /**
     * Order is edit, navigate, delete, back, each only if its option is set; delete stays listed
     * but disabled when the source isn't deletable, and its label switches to the confirm text
     * while confirmDelete is set.
     */
    private static List<Control> controls(Options options, Destination place, boolean confirmDelete) {
        List<Control> result = new ArrayList<>(4);
        if (options.edit()) {
            result.add(new Control(Action.EDIT,
                    Component.translatable("screen.howtogo.place_details.edit").getString(), true, 0, 0, 0));
        }
        if (options.navigate()) {
            result.add(new Control(Action.NAVIGATE,
                    Component.translatable("screen.howtogo.place_details.navigate_short").getString(), true, 0, 0, 0));
        }
        if (options.delete()) {
            boolean deletable = PlaceSources.deletable(place.source());
            String key = confirmDelete
                    ? "screen.howtogo.place_details.delete_confirm"
                    : "screen.howtogo.place_details.delete_short";
            result.add(new Control(Action.DELETE, Component.translatable(key).getString(), deletable, 0, 0, 0));
        }
        if (options.back()) {
            result.add(new Control(Action.BACK,
                    Component.translatable("screen.howtogo.place_details.back_short").getString(), true, 0, 0, 0));
        }
        return result;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
