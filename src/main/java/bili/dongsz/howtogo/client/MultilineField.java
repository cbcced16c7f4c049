package bili.dongsz.howtogo.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A minimal multi-line text input, drawn by hand: word-wrapped rows, a caret, per-row scrolling and a
 * scrollbar once the text overflows.
 *
 * <p>The word wrap reuses {@link PlaceText#wrap}.
 */
final class MultilineField {
    private static final int LINE_HEIGHT = 10;
    private static final int PAD = 4;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final long BLINK_PERIOD_MS = 1000L;
    /** The caret is shown for one half of the blink period and hidden for the other. */
    private static final long BLINK_HALF_MS = 500L;

    /**
     * At least 1. It is compared with the code point count of the value before each typed
     * character is inserted.
     */
    private final int limit;
    private final Component hint;
    private String value;
    /** Caret position as a code point count from the start of {@link #value}. */
    private int caret;
    private int scrollRow;
    /** Set whenever the caret moves; the next render scrolls it into view. */
    private boolean revealCaret;
    private int x;
    private int y;
    private int width;
    private int height;

    MultilineField(int limit, Component hint, String initial) {
        this.limit = Math.max(1, limit);
        this.hint = hint;
        // CRLF is replaced before lone CR so that "a\r\nb" becomes "a\nb" rather than "a\n\nb".
        // Row building then only has to step over a single '\n' between lines.
        this.value = initial == null ? "" : initial.replace("\r\n", "\n").replace('\r', '\n');
        // The caret starts at the end of the initial text, counted in code points.
        this.caret = value.codePointCount(0, value.length());
    }

    String value() {
        return value;
    }

    void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * A rendered row: "text" is what the field draws, "start" and "end" are char offsets into the
     * value for where it begins and ends. An empty value still produces a row, since the caret has to
     * land somewhere.
     */
    private record Row(String text, int start, int end) {
    }

    private List<Row> rows(Font font) {
        // This is the width minus padding on both sides, kept at least 1 so the wrap never gets a
        // zero or negative width.
        int wrapWidth = Math.max(1, width - PAD * 2);
        List<Row> rows = buildRows(font, wrapWidth);
        if (rows.size() > visibleRows()) {
            // Once the rows overflow, the scrollbar takes its width off the text, so wrap narrower.
            rows = buildRows(font, Math.max(1, wrapWidth - SCROLLBAR_WIDTH - 1));
        }
        return rows;
    }

    /**
     * Row offsets are worked out by assuming the wrapped lines appear in value in order and use
     * the same chars, with at most one '\n' between consecutive lines.
     */
    private List<Row> buildRows(Font font, int wrapWidth) {
        List<String> lines = PlaceText.wrap(font, value, wrapWidth);
        List<Row> rows = new ArrayList<>(lines.size() + 1);
        int cursor = 0;
        for (int i = 0; i < lines.size(); i++) {
            // The wrapped lines leave out the newline between them; step over it.
            if (i > 0 && cursor < value.length() && value.charAt(cursor) == '\n') {
                cursor++;
            }
            String text = lines.get(i);
            // Both offsets are clamped to the value length, so a row's range never runs past the
            // end of the text.
            int start = Math.min(cursor, value.length());
            int end = Math.min(value.length(), start + text.length());
            rows.add(new Row(text, start, end));
            cursor = end;
        }
        // When the wrap yields no lines, as for an empty value, a single empty row at offset 0 is
        // added.
        if (rows.isEmpty()) {
            rows.add(new Row("", 0, 0));
        }
        return rows;
    }

    private int visibleRows() {
        // For example, a height of 48 gives (48 - 8) / 10 = 4 rows. It is never less than 1.
        return Math.max(1, (height - PAD * 2) / LINE_HEIGHT);
    }

    /** The caret's char index into {@link #value}, from the code point count it is held as. */
    private int caretChar() {
        // The caret is clamped to the code point count first, because offsetByCodePoints throws
        // when asked to go past the end.
        int count = value.codePointCount(0, value.length());
        return value.offsetByCodePoints(0, Mth.clamp(caret, 0, count));
    }

    /** The caret as a row index and the within-row code point offset at which it falls. */
    private int[] caretAt(List<Row> rows) {
        int caretChar = caretChar();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // A caret sitting between the two rows of a wrapped line belongs at the end of the upper one.
            if (caretChar <= row.end()) {
                return new int[] {i, value.codePointCount(row.start(), caretChar)};
            }
        }
        // This is reached only if the caret lies past every row's end; it then goes to the end of
        // the last row.
        Row last = rows.get(rows.size() - 1);
        return new int[] {rows.size() - 1, value.codePointCount(last.start(), last.end())};
    }

    boolean mouseClicked(Font font, double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        List<Row> rows = rows(font);
        // The click's row slot is clamped to the visible rows, so a click in the padding picks the
        // first or last visible row.
        int slot = Mth.clamp((int) ((mouseY - textTop()) / LINE_HEIGHT), 0, visibleRows() - 1);
        int rowIndex = Mth.clamp(scrollRow + slot, 0, rows.size() - 1);
        Row row = rows.get(rowIndex);

        // The caret goes to whichever side of the character the click landed nearer to.
        double localX = mouseX - (x + PAD);
        int column = 0;
        int measured = 0;
        int codePoints = row.text().codePointCount(0, row.text().length());
        for (; column < codePoints; column++) {
            int at = row.text().offsetByCodePoints(0, column);
            int next = row.text().offsetByCodePoints(at, 1);
            int step = font.width(row.text().substring(at, next));
            // With a character 6 pixels wide, a click at localX 2 stays before it, while a click
            // at 3 or more moves the caret past it.
            if (localX < measured + step / 2.0) {
                break;
            }
            measured += step;
        }
        // row.start() is a char offset, so it is converted to code points before the column is
        // added.
        caret = value.codePointCount(0, row.start()) + column;
        revealCaret = true;
        return true;
    }

    /**
     * Returns "true" for the keys this field consumed.
     */
    boolean keyPressed(Font font, int keyCode) {
        switch (keyCode) {
            case 257, 335 -> { // Enter, keypad Enter
                // A newline counts toward the limit like a typed character.
                if (value.codePointCount(0, value.length()) < limit) {
                    insert("\n");
                }
                return true;
            }
            case 259 -> { // Backspace
                // Backspace at position 0 does nothing but is still reported as consumed.
                if (caret > 0) {
                    delete(caret - 1, caret);
                }
                return true;
            }
            case 261 -> { // Delete
                if (caret < value.codePointCount(0, value.length())) {
                    delete(caret, caret + 1);
                }
                return true;
            }
            case 263 -> { // Left
                caret = Math.max(0, caret - 1);
                revealCaret = true;
                return true;
            }
            case 262 -> { // Right
                caret = Math.min(value.codePointCount(0, value.length()), caret + 1);
                revealCaret = true;
                return true;
            }
            case 265 -> { // Up
                moveVertically(font, -1);
                return true;
            }
            case 264 -> { // Down
                moveVertically(font, 1);
                return true;
            }
            case 268 -> { // Home
                List<Row> rows = rows(font);
                // Home and End go to the start or end of the caret's wrapped row, not of the whole
                // line between newlines.
                caret = value.codePointCount(0, rows.get(caretAt(rows)[0]).start());
                revealCaret = true;
                return true;
            }
            case 269 -> { // End
                List<Row> rows = rows(font);
                caret = value.codePointCount(0, rows.get(caretAt(rows)[0]).end());
                revealCaret = true;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void moveVertically(Font font, int delta) {
        List<Row> rows = rows(font);
        int[] spot = caretAt(rows);
        int target = Mth.clamp(spot[0] + delta, 0, rows.size() - 1);
        Row row = rows.get(target);
        int codePoints = value.codePointCount(row.start(), row.end());
        // Keep the column, clamped to the length of the target row.
        caret = value.codePointCount(0, row.start()) + Math.min(spot[1], codePoints);
        revealCaret = true;
    }

    boolean charTyped(int codePoint) {
        // Control characters are refused here, so a newline enters the text only through the Enter
        // keys.
        if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) {
            return false;
        }
        if (value.codePointCount(0, value.length()) >= limit) {
            return false;
        }
        insert(new String(Character.toChars(codePoint)));
        return true;
    }

    private void insert(String text) {
        int charIndex = caretChar();
        value = new StringBuilder(value).replace(charIndex, charIndex, text).toString();
        // The caret is placed after the inserted text and converted back to code points. A
        // surrogate pair is 2 chars but counts as 1 code point.
        caret = value.codePointCount(0, charIndex + text.length());
        revealCaret = true;
    }

    private void delete(int from, int to) {
        // Both ends are clamped to the text, and the caret lands at the start of the removed
        // range.
        int fromChar = value.offsetByCodePoints(0, Math.max(0, from));
        int toChar = value.offsetByCodePoints(0, Math.min(value.codePointCount(0, value.length()), to));
        value = value.substring(0, fromChar) + value.substring(toChar);
        caret = Math.max(0, from);
        revealCaret = true;
    }

    boolean scroll(Font font, double amount) {
        List<Row> rows = rows(font);
        int maxScroll = Math.max(0, rows.size() - visibleRows());
        // One notch is one row, whatever the size of the scroll amount.
        int next = Mth.clamp(scrollRow - (int) Math.signum(amount), 0, maxScroll);
        if (next == scrollRow) {
            return false;
        }
        scrollRow = next;
        // This is cleared so the next render does not snap the view back to the caret.
        revealCaret = false;
        return true;
    }

    void render(GuiGraphicsExtractor graphics, Font font, boolean focused) {
        List<Row> rows = rows(font);
        int[] spot = caretAt(rows);
        int maxScroll = Math.max(0, rows.size() - visibleRows());
        // The view follows the caret only after a caret move, never after a plain scroll.
        if (revealCaret) {
            if (spot[0] < scrollRow) {
                scrollRow = spot[0];
            } else if (spot[0] >= scrollRow + visibleRows()) {
                scrollRow = spot[0] - visibleRows() + 1;
            }
        }
        // The text may have shrunk, so keep the scroll position within range.
        scrollRow = Mth.clamp(scrollRow, 0, maxScroll);
        revealCaret = false;

        // A 1-pixel border is drawn just outside the bounds, in the accent colour while the field
        // has focus.
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1,
                focused ? UiTheme.accent() : UiTheme.panelEdge());
        graphics.fill(x, y, x + width, y + height, UiTheme.searchBox());

        int visible = visibleRows();
        for (int slot = 0; slot < visible; slot++) {
            int index = scrollRow + slot;
            if (index >= rows.size()) {
                break;
            }
            graphics.text(font, rows.get(index).text(), x + PAD, textTop() + slot * LINE_HEIGHT,
                    UiTheme.text(), false);
        }
        // The hint is cut to the inner width and drawn only over the single empty row.
        if (value.isEmpty()) {
            String placeholder = hint == null ? "" : font.plainSubstrByWidth(hint.getString(), Math.max(0, width - PAD * 2));
            graphics.text(font, placeholder, x + PAD, textTop(), UiTheme.textFaint(), false);
        }

        if (maxScroll > 0) {
            int trackX = x + width - SCROLLBAR_WIDTH - 1;
            int trackTop = y + PAD;
            int trackHeight = height - PAD * 2;
            // The thumb is proportional to the share of rows visible, with a minimum of 8. For
            // example, track 40, visible 4 and rows 10 give 16.
            int thumbHeight = Math.max(8, trackHeight * visible / rows.size());
            // For example, with track 40, thumb 16, scrollRow 3 and maxScroll 6, the thumb starts
            // 12 pixels below the track top.
            int thumbY = trackTop + (int) ((trackHeight - thumbHeight) * (scrollRow / (double) maxScroll));
            graphics.fill(trackX, trackTop, trackX + SCROLLBAR_WIDTH, trackTop + trackHeight,
                    UiTheme.scrollTrack());
            graphics.fill(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbHeight,
                    UiTheme.scrollThumb());
        }

        // The result flips every 500 ms; the caret is shown during even halves.
        boolean blinking = System.currentTimeMillis() / BLINK_HALF_MS % 2 == 0;
        int caretRow = spot[0];
        if (focused && blinking && caretRow >= scrollRow && caretRow < scrollRow + visible) {
            Row row = rows.get(caretRow);
            // The column is clamped to the row's text so the substring below stays in range.
            int column = Math.min(spot[1], row.text().codePointCount(0, row.text().length()));
            int prefix = row.text().offsetByCodePoints(0, column);
            int caretX = x + PAD + font.width(row.text().substring(0, prefix));
            int lineTop = textTop() + (caretRow - scrollRow) * LINE_HEIGHT;
            // The caret is 1 pixel wide and covers the row from one pixel above its top to 9
            // pixels below it.
            graphics.fill(caretX, lineTop - 1, caretX + 1, lineTop + 9, UiTheme.accent());
        }
    }

    private int textTop() {
        return y + PAD;
    }
}
