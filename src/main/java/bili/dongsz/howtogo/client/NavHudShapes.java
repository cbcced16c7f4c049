/*
 * Draws small navigation HUD glyphs: a turn arrow aimed by a signed turn angle, a square transit
 * marker, and a rounded progress bar. The turn arrow opens a HudDraw block, emits lines, discs and
 * triangles into its vertex sink, and closes the block with endBlock on both of its exits,
 * including the early U-turn return. A turn above 135 degrees in magnitude gets a separate U-turn
 * shape; other turns are aimed by arrowDirection at one of five screen angles.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.route.RoutePlanner;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class NavHudShapes {

    private NavHudShapes() {}

    static void drawTurnArrow(GuiGraphicsExtractor graphics, double cx, double cy,
                              double turnDeg, int color) {
        HudDraw.Drawing arrow = HudDraw.beginBlock(graphics);
        HudDraw.VertexSink out = arrow.sink;
        double stroke = 1.7;
        // NaN is left out of this test so that it falls through to arrowDirection, which draws it
        // as straight ahead.
        if (!Double.isNaN(turnDeg) && Math.abs(turnDeg) > 135.0) {
            drawUturnArrow(out, cx, cy, stroke, color);
            HudDraw.endBlock(graphics, arrow);
            return;
        }
        // Screen y grows downward, so -π/2 points up; for a hard right turn the angle is 0, ux=1
        // and uy=0, so the tip lands 9.5 px right of cx at the height of joinY.
        double angle = arrowDirection(turnDeg);
        double ux = Math.cos(angle);
        double uy = Math.sin(angle);
        double startX = cx;
        double joinY = cy - 1;
        double tailY = cy + 8;
        double shaftLen = 4;
        double headLen = 5.5;
        double headHalfW = 4;
        double tipX = startX + ux * (shaftLen + headLen);
        double tipY = joinY + uy * (shaftLen + headLen);
        double baseX = tipX - ux * headLen;
        double baseY = tipY - uy * headLen;
        // The tail runs straight up from 8 px below the centre to the joint, and the disc at the
        // joint rounds the bend between tail and shaft.
        HudDraw.emitLine(out, startX, tailY, startX, joinY, stroke, color, 255);
        HudDraw.emitDisc(out, startX, joinY, stroke, color, 255);
        HudDraw.emitLine(out, startX, joinY, baseX, baseY, stroke, color, 255);
        // (px, py) is the unit vector at right angles to the arrow direction, used to spread the
        // head's base headHalfW px to each side.
        double px = -uy;
        double py = ux;
        HudDraw.emitTriangle(out, tipX, tipY,
                baseX + px * headHalfW, baseY + py * headHalfW,
                baseX - px * headHalfW, baseY - py * headHalfW, color);
        HudDraw.endBlock(graphics, arrow);
    }

    private static void drawUturnArrow(HudDraw.VertexSink out, double cx, double cy,
                                        double stroke, int color) {
        // The path climbs the right leg, crosses the peak and comes down the left leg to headY,
        // where a downward triangle with its tip at cy+7 ends it; a disc at every vertex fills the
        // gaps between the thick segments.
        double w = 3.5;
        double top = cy - 6;
        double corner = cy - 3;
        double down = cy + 7;
        double headY = cy + 1;
        double tipY = cy + 7;
        HudDraw.emitLine(out, cx + w, down, cx + w, corner, stroke, color, 255);
        HudDraw.emitLine(out, cx + w, corner, cx, top, stroke, color, 255);
        HudDraw.emitLine(out, cx, top, cx - w, corner, stroke, color, 255);
        HudDraw.emitLine(out, cx - w, corner, cx - w, headY, stroke, color, 255);
        HudDraw.emitDisc(out, cx + w, down, stroke, color, 255);
        HudDraw.emitDisc(out, cx + w, corner, stroke, color, 255);
        HudDraw.emitDisc(out, cx, top, stroke, color, 255);
        HudDraw.emitDisc(out, cx - w, corner, stroke, color, 255);
        HudDraw.emitDisc(out, cx - w, headY, stroke, color, 255);
        HudDraw.emitTriangle(out, cx - w, tipY, cx - w * 2, headY, cx, headY, color);
    }

    /**
     * Returns a screen angle in radians, with positive turnDeg meaning right: up for NaN or any
     * turn within STRAIGHT_DEGREES, level right or left beyond 50 degrees, and diagonal up-right
     * or up-left between these.
     */
    private static double arrowDirection(double turnDeg) {
        if (Double.isNaN(turnDeg)) {
            return -Math.PI / 2.0;
        }
        double mag = Math.abs(turnDeg);
        if (mag <= RoutePlanner.STRAIGHT_DEGREES) {
            return -Math.PI / 2.0;
        }
        boolean right = turnDeg > 0.0;
        if (mag > 50.0) {
            return right ? 0.0 : Math.PI;
        }
        return right ? -Math.PI / 4.0 : -3.0 * Math.PI / 4.0;
    }

    static void drawTransitMarker(GuiGraphicsExtractor graphics, int cx, int cy) {
        graphics.fill(cx - 4, cy - 4, cx + 4, cy + 4, UiTheme.accent());
        graphics.fill(cx - 2, cy - 2, cx + 2, cy + 2, UiTheme.markerBackdrop());
    }

    /**
     * The rounded fill is used only once fillPx exceeds h, since its corner radius is h/2; a
     * shorter fill is drawn square and zero draws nothing, e.g. w=100, h=4, fraction=0.03 gives
     * fillPx=3 and a square fill.
     */
    static void drawProgressBar(GuiGraphicsExtractor graphics, int x, int y, int w, int h, double fraction) {
        HudDraw.fillRounded(graphics, x, y, x + w, y + h, h / 2, UiTheme.track());
        int fillPx = (int) Math.round(w * fraction);
        if (fillPx > h) {
            HudDraw.fillRounded(graphics, x, y, x + fillPx, y + h, h / 2, UiTheme.accent());
        } else if (fillPx > 0) {
            graphics.fill(x, y, x + fillPx, y + h, UiTheme.accent());
        }
    }
}
