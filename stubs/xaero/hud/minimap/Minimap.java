/* Stand-in for Xaero's Minimap: the minimap on the HUD. A square in the top-left corner of the
   frame, north up, centred on the player, at a fixed number of blocks to a GUI pixel; the
   element renderers registered with its over-map handler draw on it. Its section of the data file
   may set "size" (GUI pixels across, default 100) and "blocksPerPixel" (default 1). */
package xaero.hud.minimap;

import com.google.gson.JsonObject;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

import xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler;

public final class Minimap {

    private static final int MARGIN = 6;
    private static final int BACKDROP = 0xFF2C3A2E;
    private static final int FRAME = 0xFF101010;
    private static final int PLAYER = 0xFFFFFFFF;

    private final MinimapElementOverMapRendererHandler overMap = new MinimapElementOverMapRendererHandler();
    private final int size;
    private final double blocksPerPixel;

    public Minimap(JsonObject settings) {
        this.size = settings != null && settings.has("size") ? settings.get("size").getAsInt() : 100;
        this.blocksPerPixel = settings != null && settings.has("blocksPerPixel")
                ? settings.get("blocksPerPixel").getAsDouble() : 1.0;
        if (size < 8 || !(blocksPerPixel > 0)) {
            throw new IllegalArgumentException("xaerominimap: size must be at least 8 and blocksPerPixel above 0");
        }
    }

    public MinimapElementOverMapRendererHandler getOverMapRendererHandler() {
        return overMap;
    }

    /** The HUD layer: the map square, the elements over it, then the player at its centre. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        int x0 = MARGIN;
        int y0 = MARGIN;
        int x1 = x0 + size;
        int y1 = y0 + size;
        graphics.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, FRAME);
        graphics.fill(x0, y0, x1, y1, BACKDROP);
        double centreX = x0 + size / 2.0;
        double centreY = y0 + size / 2.0;
        overMap.render(new GuiGraphics(graphics.canvas()), centreX, centreY, size / 2.0, blocksPerPixel,
                player.getX(), player.getZ(), 0.0F);
        int cx = (int) Math.floor(centreX);
        int cy = (int) Math.floor(centreY);
        graphics.fill(cx - 1, cy - 1, cx + 1, cy + 1, PLAYER);
        graphics.text(Minecraft.getInstance().font, "N", cx - 2, y0 + 2, PLAYER, true);
    }
}
