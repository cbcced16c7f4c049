package bili.dongsz.howtogo.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Text-shaping helpers: character-level wrapping, ellipsis cutting and one-line summaries.
 *
 * <p>Wrapping breaks between characters rather than at spaces, so text without whitespace (CJK
 * text, file paths) still wraps.
 */
public final class PlaceText {

    /** U+2026, appended to text cut to fit. */
    private static final String ELLIPSIS = "\u2026";

    private PlaceText() {
    }

    /**
     * Splits {@code text} into display lines no wider than {@code maxWidth} pixels.
     *
     * <p>Explicit line breaks are honoured and preserved — an empty paragraph contributes one empty
     * line. Each source line is then broken <em>character by character</em>, so a wrapped visual line
     * is always a contiguous character run of one source line.
     *
     * <p>A character wider than {@code maxWidth} still occupies its own visual line rather than
     * stalling the breaker, and a non-empty input always yields at least one line.
     *
     * @param font     the font measuring glyph advances
     * @param text     the text to wrap; null or empty yields no lines
     * @param maxWidth pixel width each visual line must not exceed, clamped to at least one pixel
     * @return the visual lines, in order; empty only when {@code text} is null or empty
     */
    public static List<String> wrap(Font font, String text, int maxWidth) {
        final List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        // Widths below one are raised to one, so every loop step still advances.
        final int width = Math.max(1, maxWidth);
        // CRLF is replaced first so it counts as one break, not two; a lone CR is then treated as
        // a break too.
        final String normalised = text.replace("\r\n", "\n").replace('\r', '\n');
        // The -1 limit keeps trailing empty strings, so "a\n" wraps to "a" and an empty line.
        for (String source : normalised.split("\n", -1)) {
            if (source.isEmpty()) {
                lines.add("");
                continue;
            }
            final StringBuilder line = new StringBuilder();
            for (int cursor = 0; cursor < source.length(); ) {
                // Walks by code point so a surrogate pair is never split across lines.
                final int codePoint = source.codePointAt(cursor);
                final String glyph = new String(Character.toChars(codePoint));
                /* Break before a glyph that would cross the width, but never emit an empty line —
                 * a single over-wide character is allowed to own its line and run on. */
                if (line.length() > 0 && font.width(line + glyph) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(glyph);
                cursor += Character.charCount(codePoint);
            }
            // The last run is always added; it is non-empty because the source line is non-empty.
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Returns {@code line} cut so that {@code line} plus an ellipsis fits in {@code maxWidth}.
     *
     * <p>Text that already fits comes back untouched, and the cut is always made between whole code
     * points so an astral character is never split. The ellipsis is budgeted before the first glyph is
     * chosen; when not even one glyph fits, the ellipsis alone is returned.
     *
     * @param font     the font measuring glyph advances
     * @param line     the single display line to fit; empty or null yields an empty string
     * @param maxWidth pixel width the returned string should not exceed
     * @return {@code line} untouched when it fits, otherwise its fitting prefix followed by an ellipsis
     */
    public static String ellipsis(Font font, String line, int maxWidth) {
        if (line == null || line.isEmpty()) {
            return "";
        }
        if (font.width(line) <= maxWidth) {
            return line;
        }
        // Room left for text once the ellipsis is reserved, floored at 0 when the ellipsis alone
        // exceeds maxWidth.
        final int budget = Math.max(0, maxWidth - font.width(ELLIPSIS));
        int end = 0;
        int consumed = 0;
        for (int cursor = 0; cursor < line.length(); ) {
            final int codePoint = line.codePointAt(cursor);
            // Each glyph is measured alone and the advances are summed.
            final int measured = font.width(new String(Character.toChars(codePoint)));
            if (consumed + measured > budget) {
                break;
            }
            consumed += measured;
            cursor += Character.charCount(codePoint);
            end = cursor;
        }
        // With no glyph fitting, only the ellipsis is returned, which can itself be wider than
        // maxWidth.
        return end <= 0 ? ELLIPSIS : line.substring(0, end) + ELLIPSIS;
    }

    /**
     * Flattens a multi-line description into a single summary line.
     *
     * <p>Whitespace runs collapse to a single space — including newlines — and the result is cut
     * with an ellipsis to fit.
     *
     * @param font     the font measuring glyph advances, for the ellipsis cut
     * @param text     the description to flatten; may be null or empty
     * @param maxWidth pixel width the returned line must not exceed
     * @return one display line without newlines, empty when the description is blank
     */
    public static String summary(Font font, String text, int maxWidth) {
        // Blank text returns empty before any measuring, so whitespace-only descriptions draw
        // nothing.
        if (text == null || text.isBlank()) {
            return "";
        }
        // Collapse, then strip, so "  a\n\n b " becomes "a b".
        final String flat = text.replaceAll("\\s+", " ").strip();
        return ellipsis(font, flat, maxWidth);
    }

    /**
     * Counts the visual lines {@link #wrap} produces, by delegating to it so the two always agree.
     *
     * @param font     the font measuring glyph advances
     * @param text     the text to measure
     * @param maxWidth pixel width each visual line must not exceed
     * @return the number of visual lines; zero only for null or empty text
     */
    public static int lineCount(Font font, String text, int maxWidth) {
        return wrap(font, text, maxWidth).size();
    }
}
