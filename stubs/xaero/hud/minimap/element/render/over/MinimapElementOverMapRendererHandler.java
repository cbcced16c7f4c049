/* Stand-in for Xaero's Minimap: the element renderers drawn over the minimap. Each frame it asks
   every renderer's provider for its elements, places each through the renderer's reader and calls
   renderElement at the element's spot, moving those beyond the map onto its edge and flagging them. */
package xaero.hud.minimap.element.render.over;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.hud.minimap.element.render.MinimapElementReader;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderProvider;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

public final class MinimapElementOverMapRendererHandler {

    private static final MinimapElementRenderLocation LOCATION = MinimapElementRenderLocation.OVER_MINIMAP;

    private final List<MinimapElementRenderer<?, ?>> renderers = new ArrayList<>();

    public void add(MinimapElementRenderer<?, ?> renderer) {
        renderers.add(renderer);
        renderers.sort(Comparator.comparingInt(MinimapElementRenderer::getOrder));
    }

    /**
     * One pass over the map whose centre (the player at playerX/playerZ) is at (centreX, centreY)
     * on screen: blocksPerPixel blocks to a GUI pixel, north up, halfSize GUI pixels from the centre
     * to each edge. The pose handed to a renderer is translated to the element's spot and scaled
     * to pixels per block, so its local units are blocks.
     */
    public void render(GuiGraphics graphics, double centreX, double centreY, double halfSize,
                       double blocksPerPixel, double playerX, double playerZ, float partialTicks) {
        MinimapElementRenderInfo info = new MinimapElementRenderInfo();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        MultiTextureRenderTypeRendererProvider textured = new MultiTextureRenderTypeRendererProvider();
        for (MinimapElementRenderer<?, ?> renderer : List.copyOf(renderers)) {
            if (renderer.shouldRender(LOCATION)) {
                renderer.preRender(info, buffers, textured);
                pass(renderer, graphics, centreX, centreY, halfSize, blocksPerPixel, playerX, playerZ,
                        partialTicks, info, buffers);
                renderer.postRender(info, buffers, textured);
            }
        }
    }

    private static <E, C> void pass(MinimapElementRenderer<E, C> renderer, GuiGraphics graphics,
                                    double centreX, double centreY, double halfSize, double blocksPerPixel,
                                    double playerX, double playerZ, float partialTicks,
                                    MinimapElementRenderInfo info, MultiBufferSource.BufferSource buffers) {
        MinimapElementReader<E, C> reader = renderer.getElementReader();
        MinimapElementRenderProvider<E, C> provider = renderer.getProvider();
        C context = renderer.getContext();
        float pixelsPerBlock = (float) (1.0 / blocksPerPixel);
        provider.begin(LOCATION, context);
        try {
            while (provider.hasNext(LOCATION, context)) {
                E element = provider.getNext(LOCATION, context);
                if (reader.isHidden(element, context)) {
                    continue;
                }
                // Offset from the centre in GUI pixels: east is right, south is down.
                double dx = (reader.getRenderX(element, context, partialTicks) - playerX) / blocksPerPixel;
                double dy = (reader.getRenderZ(element, context, partialTicks) - playerZ) / blocksPerPixel;
                double reach = Math.max(Math.abs(dx), Math.abs(dy));
                boolean outOfBounds = reach > halfSize;
                if (outOfBounds) {
                    // Along the line from the centre, onto the square's edge.
                    dx *= halfSize / reach;
                    dy *= halfSize / reach;
                }
                graphics.pose().pushMatrix();
                graphics.pose().translate((float) (centreX + dx), (float) (centreY + dy));
                graphics.pose().scale(pixelsPerBlock, pixelsPerBlock);
                try {
                    renderer.renderElement(element, false, outOfBounds, 0.0, 1.0F, 0.0, 0.0, info, graphics, buffers);
                } finally {
                    graphics.pose().popMatrix();
                }
            }
        } finally {
            provider.end(LOCATION, context);
        }
    }
}
