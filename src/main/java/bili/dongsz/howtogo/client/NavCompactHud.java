/*
 * Draws the compact navigation card from one NavHudReadout. draw measures the header, the mode
 * label and the readout text to size the card, then places it against the corner given by
 * NavMapMode's anchor, shifted by its offsets. It paints the rounded panel and the title row,
 * hands the body to drawStatus for arrived or no-route readouts and to drawTrip otherwise, and
 * then adds at most two narrator hint lines below. The body offsets are fixed constants, so the
 * height worked out in draw must match where drawStatus and drawTrip put their last line.
 */
package bili.dongsz.howtogo.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

/**
 * The compact navigation card: a destination header with the mode label, then either a status line
 * or the turn arrow, distance, instruction, progress bar and remaining trip.
 */
final class NavCompactHud {
    private static final int MARGIN = 6;
    private static final int PADDING = 6;
    private static final int CORNER_RADIUS = 4;

    private static final int TITLE_HEIGHT = 12;
    private static final int TITLE_GAP = 6;
    /**
     * Left offset of the text beside the arrow in both body layouts. It is also taken off the
     * width given to the status and instruction lines, and through MAX_TEXT_WIDTH off the measured
     * text.
     */
    static final int READOUT_TEXT_X = 26;
    /** The turn arrow / transit marker's centre, in from the body's left edge. */
    private static final int ARROW_CENTRE_X = 11;
    private static final int ARROW_CENTRE_Y = 12;
    /** Body height of the status layout, which shows only the arrow and one line. */
    static final int ARROW_BOTTOM = 20;
    private static final int DISTANCE_Y = 2;
    private static final int INSTRUCTION_Y = 14;

    static final int MAX_WIDTH = 200;
    /**
     * 200 - 2 * 6 - 26 = 162 pixels: the most the readout text may add to the right of the arrow
     * column.
     */
    private static final int MAX_TEXT_WIDTH = MAX_WIDTH - 2 * PADDING - READOUT_TEXT_X;

    private NavCompactHud() {}

    static void draw(GuiGraphicsExtractor graphics, Minecraft mc, NavHudReadout readout) {
        if (readout.destinationName() == null) {
            return; // not navigating
        }
        Font font = mc.font;
        int modeWidth = font.width(readout.modeLabel());
        int titleWidth = font.width(readout.headerLabel()) + TITLE_GAP + modeWidth;
        // Capping here keeps a long instruction from widening the card past MAX_WIDTH.
        int textWidth = Math.min(naturalTextWidth(font, readout), MAX_TEXT_WIDTH);
        // The wider of title and body text decides the width, capped at the maximum card width.
        int innerWidth = Math.min(MAX_WIDTH - 2 * PADDING, Math.max(titleWidth, READOUT_TEXT_X + textWidth));
        List<FormattedCharSequence> hintLines = readout.narratorHint() == null
                ? List.of()
                : font.split(readout.narratorHint(), innerWidth);
        // The narrator hint wraps to the inner width, but only the first HINT_LINES rows are kept
        // and drawn.
        int hintCount = Math.min(HINT_LINES, hintLines.size());
        // Body height before the hint: the arrow row for a status line, otherwise down to the last trip line.
        boolean status = readout.arrived() || !readout.hasRoute();
        int contentBottom = status ? ARROW_BOTTOM
                : readout.fallbackHint() != null ? FALLBACK_Y + LINE_HEIGHT : REMAINING_Y + LINE_HEIGHT;
        int hintTop = contentBottom + HINT_GAP;
        // Example: a trip without a fallback line and with a two-line hint gives contentBottom 48
        // and hintTop 50. The body is then 50 + 11 + 9 = 70, so the card is 12 + 12 + 70 = 94
        // tall.
        int bodyHeight = hintCount == 0 ? contentBottom : hintTop + (hintCount - 1) * HINT_LINE_HEIGHT + LINE_HEIGHT;
        int cardWidth = innerWidth + 2 * PADDING;
        int cardHeight = 2 * PADDING + TITLE_HEIGHT + bodyHeight;

        // A right or bottom anchor measures from the far edge, so a larger offset moves the card
        // inward; only the left and top edges are clamped below.
        HudAnchor anchor = NavMapMode.compactAnchor();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        // The compact offsets move the card away from its anchored corner.
        int cardX = anchor.isRight()
                ? screenWidth - MARGIN - cardWidth - NavMapMode.compactOffsetX()
                : MARGIN + NavMapMode.compactOffsetX();
        int cardY = anchor.isBottom()
                ? screenHeight - MARGIN - cardHeight - NavMapMode.compactOffsetY()
                : MARGIN + NavMapMode.compactOffsetY();
        // Keep the card off the left and top screen edges.
        cardX = Math.max(MARGIN, cardX);
        cardY = Math.max(MARGIN, cardY);

        HudDraw.fillRounded(graphics, cardX, cardY, cardX + cardWidth, cardY + cardHeight,
                CORNER_RADIUS, UiTheme.panel());
        HudDraw.outlineRounded(graphics, cardX, cardY, cardX + cardWidth, cardY + cardHeight,
                CORNER_RADIUS, UiTheme.panelEdge());

        int innerX = cardX + PADDING;
        int innerY = cardY + PADDING;
        // The header is cut to end TITLE_GAP short of the right-aligned mode label, which is
        // always drawn whole.
        int titleRoom = Math.max(0, innerWidth - modeWidth - TITLE_GAP);
        graphics.text(font, font.plainSubstrByWidth(readout.headerLabel(), titleRoom),
                innerX, innerY, UiTheme.header(), false);
        graphics.text(font, readout.modeLabel(),
                innerX + innerWidth - modeWidth, innerY, UiTheme.accent(), false);

        int bodyTop = innerY + TITLE_HEIGHT;
        if (status) {
            drawStatus(graphics, font, readout, innerX, innerWidth, bodyTop);
        } else {
            drawTrip(graphics, font, readout, innerX, innerWidth, bodyTop);
        }
        for (int i = 0; i < hintCount; i++) {
            // hintTop is measured from the body's top, like the other layout offsets, so it is
            // added to bodyTop.
            graphics.text(font, hintLines.get(i), innerX, bodyTop + hintTop + i * HINT_LINE_HEIGHT,
                    UiTheme.warn(), false);
        }
    }

    /** Offsets from the body's top edge. */
    private static final int STATUS_Y = 6;
    private static final int BAR_Y = 30;
    private static final int BAR_HEIGHT = 5;
    /**
     * draw's height math relies on these values: the remaining line ends at 39 + 9 = 48 and the
     * fallback line at 50 + 9 = 59.
     */
    static final int REMAINING_Y = 39;
    static final int FALLBACK_Y = 50;
    static final int LINE_HEIGHT = 9;
    static final int HINT_GAP = 2;
    static final int HINT_LINE_HEIGHT = 11;
    static final int HINT_LINES = 2;

    /**
     * Draws the arrow and a single status line chosen by arrived(). For both status states,
     * NavHudReadout.of gives NaN arrow degrees and colours the arrow and the text with the ok or
     * warn colour.
     */
    static void drawStatus(GuiGraphicsExtractor graphics, Font font, NavHudReadout readout,
            int innerX, int innerWidth, int bodyTop) {
        NavHudShapes.drawTurnArrow(graphics, innerX + ARROW_CENTRE_X, bodyTop + ARROW_CENTRE_Y,
                readout.arrowDegrees(), readout.arrowColor());
        String line = readout.arrived() ? readout.arrivalLine() : readout.noRouteLine();
        graphics.text(font, font.plainSubstrByWidth(line, Math.max(0, innerWidth - READOUT_TEXT_X)),
                innerX + READOUT_TEXT_X, bodyTop + STATUS_Y, readout.arrowColor(), false);
    }

    /**
     * Lays out the trip body from top to bottom. First the marker or arrow with the distance
     * beside it, then the instruction under the distance and a progress bar across the full inner
     * width. Last come the remaining line, in warn colour when off route, and the optional
     * fallback hint.
     */
    static void drawTrip(GuiGraphicsExtractor graphics, Font font, NavHudReadout readout,
            int innerX, int innerWidth, int bodyTop) {
        // A transit leg shows the transit marker instead of a turn arrow.
        if (readout.transit()) {
            NavHudShapes.drawTransitMarker(graphics, innerX + ARROW_CENTRE_X, bodyTop + ARROW_CENTRE_Y);
        } else {
            NavHudShapes.drawTurnArrow(graphics, innerX + ARROW_CENTRE_X, bodyTop + ARROW_CENTRE_Y,
                    readout.arrowDegrees(), readout.arrowColor());
        }
        graphics.text(font, readout.distance(), innerX + READOUT_TEXT_X, bodyTop + DISTANCE_Y,
                UiTheme.textStrong(), false);
        graphics.text(font, font.plainSubstrByWidth(readout.instruction(), Math.max(0, innerWidth - READOUT_TEXT_X)),
                innerX + READOUT_TEXT_X, bodyTop + INSTRUCTION_Y, UiTheme.textSecondary(), false);
        NavHudShapes.drawProgressBar(graphics, innerX, bodyTop + BAR_Y, innerWidth, BAR_HEIGHT, readout.progress());
        int remainingColor = readout.offRoute() ? UiTheme.warn() : UiTheme.textSecondary();
        graphics.text(font, readout.remaining(), innerX,
                bodyTop + REMAINING_Y, remainingColor, false);
        String fallback = readout.fallbackHint();
        if (fallback != null) {
            graphics.text(font, font.plainSubstrByWidth(fallback, innerWidth),
                    innerX, bodyTop + FALLBACK_Y, UiTheme.warn(), false);
        }
    }

    /**
     * Widest of the texts that size the card. The status line counts only in its own state and
     * null fields are skipped. The fallback hint is not measured, since drawTrip cuts it to the
     * inner width.
     */
    static int naturalTextWidth(Font font, NavHudReadout readout) {
        int width = 0;
        if (readout.arrived()) {
            width = font.width(readout.arrivalLine());
        } else if (!readout.hasRoute()) {
            width = font.width(readout.noRouteLine());
        }
        if (readout.distance() != null) {
            width = Math.max(width, font.width(readout.distance()));
        }
        if (readout.instruction() != null) {
            width = Math.max(width, font.width(readout.instruction()));
        }
        if (readout.remaining() != null) {
            width = Math.max(width, font.width(readout.remaining()));
        }
        return width;
    }

}
