/*
 * Clickable rounded button with fixed bounds, a label, a colour kind and an action. render picks
 * fill and text colours from the kind and whether the mouse is over it. click runs the action only
 * when the point passes the same hit test.
 */
package bili.dongsz.howtogo.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class PanelButton {

    enum Kind { NEUTRAL, PRIMARY, DANGER }

    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private final Component label;
    private final Kind kind;
    private final Runnable action;

    PanelButton(int x, int y, int w, int h, Component label, Kind kind, Runnable action) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.label = label;
        this.kind = kind;
        this.action = action;
    }

    /**
     * The left and top edges count as inside and the right and bottom edges as outside, so two
     * buttons that touch never both match one point.
     */
    boolean hit(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    boolean click(double mx, double my) {
        if (!hit(mx, my)) {
            return false;
        }
        action.run();
        return true;
    }

    void render(GuiGraphicsExtractor graphics, Font font, int mx, int my) {
        boolean hot = hit(mx, my);
        int fill;
        int text;
        switch (kind) {
            case PRIMARY -> {
                fill = hot ? UiTheme.accentHover() : UiTheme.accent();
                text = UiTheme.onSelection();
            }
            case DANGER -> {
                fill = hot ? UiTheme.dangerHover() : UiTheme.danger();
                text = UiTheme.onSelection();
            }
            default -> {
                fill = hot ? UiTheme.buttonHover() : UiTheme.button();
                text = UiTheme.onButton();
            }
        }
        HudDraw.fillRounded(graphics, x, y, x + w, y + h, 3, fill);
        // The label is cut to w-6 px, leaving 3 px on each side, then centred; the y offset
        // assumes glyphs 8 px tall.
        String s = font.plainSubstrByWidth(label.getString(), w - 6);
        graphics.text(font, s, x + (w - font.width(s)) / 2, y + (h - 8) / 2, text, false);
    }
}
