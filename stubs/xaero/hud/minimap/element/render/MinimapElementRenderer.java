/* Stand-in for Xaero's Minimap: draws elements of type E on the minimap. The minimap asks its
   provider for the elements, places each through its reader and calls renderElement with the
   pose translated to the element's spot on the map. */
package xaero.hud.minimap.element.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

public abstract class MinimapElementRenderer<E, C> {

    private final MinimapElementReader<E, C> elementReader;
    private final MinimapElementRenderProvider<E, C> provider;
    private final C context;

    protected MinimapElementRenderer(MinimapElementReader<E, C> elementReader,
                                     MinimapElementRenderProvider<E, C> provider, C context) {
        this.elementReader = elementReader;
        this.provider = provider;
        this.context = context;
    }

    public abstract boolean shouldRender(MinimapElementRenderLocation location);

    public abstract void preRender(MinimapElementRenderInfo info, MultiBufferSource.BufferSource bufferSource,
                                   MultiTextureRenderTypeRendererProvider availableRenderers);

    /**
     * Draws one element. renderX/renderY are in the pose's local units; outOfBounds says the element
     * lay beyond the map and was moved onto its edge. Returns whether anything was drawn.
     */
    public abstract boolean renderElement(E element, boolean highlighted, boolean outOfBounds, double optionalDepth,
                                          float optionalScale, double renderX, double renderY,
                                          MinimapElementRenderInfo info, GuiGraphics guiGraphics,
                                          MultiBufferSource.BufferSource bufferSource);

    public abstract void postRender(MinimapElementRenderInfo info, MultiBufferSource.BufferSource bufferSource,
                                    MultiTextureRenderTypeRendererProvider availableRenderers);

    /** Renderers draw in ascending order. */
    public abstract int getOrder();

    public MinimapElementReader<E, C> getElementReader() {
        return elementReader;
    }

    public MinimapElementRenderProvider<E, C> getProvider() {
        return provider;
    }

    public C getContext() {
        return context;
    }
}
