/*
 * Answers Xaero's per-element queries for route elements, deriving placement from each element's
 * own x and z and a fixed ground height of zero. Interaction and render bounds are both computed
 * from the same truncated coordinates, and menu, filter and title-colour queries come from shared
 * constants or the element's colour.
 */
package bili.dongsz.howtogo.client.xaero.minimap;

import bili.dongsz.howtogo.client.RoadRenderContext;

import net.minecraft.client.Minecraft;

import xaero.hud.minimap.element.render.MinimapElementReader;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;

/**
 * Supplies the metadata Xaero's reader/renderer contract requires for every
 * {@link XaeroMinimapRouteElement}. No element is hidden or interactable; the interaction and
 * render boxes are a small fixed square around the element's position.
 */
public final class XaeroMinimapRouteReader
        extends MinimapElementReader<XaeroMinimapRouteElement, RoadRenderContext> {

    /** Settings-menu filter/display name for our one element type. */
    private static final String DISPLAY_NAME = "HowToGo navigation";

    /** Half-size of every element's interaction/render box. */
    private static final int BOX_REACH = 4;

    /**
     * Visibility is never filtered per element here; whether anything shows is decided by the
     * renderer's display-mode and layer checks.
     */
    @Override
    public boolean isHidden(XaeroMinimapRouteElement element, RoadRenderContext context) {
        return false;
    }

    @Override
    public double getRenderX(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return element.x();
    }

    @Override
    public double getRenderY(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        // Height is always zero, so placement depends only on the horizontal x/z position.
        return 0.0;
    }

    @Override
    public double getRenderZ(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return element.z();
    }

    @Override
    public boolean isInteractable(MinimapElementRenderLocation location, XaeroMinimapRouteElement element) {
        return false;
    }

    @Override
    public int getInteractionBoxLeft(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        // The cast truncates toward zero before the reach is applied, so for x = -3.7 the box
        // spans -3 - 4 = -7 to -3 + 4 = 1, an 8-block width offset from the true position.
        return (int) element.x() - BOX_REACH;
    }

    @Override
    public int getInteractionBoxRight(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return (int) element.x() + BOX_REACH;
    }

    @Override
    public int getInteractionBoxTop(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return (int) element.z() - BOX_REACH;
    }

    @Override
    public int getInteractionBoxBottom(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return (int) element.z() + BOX_REACH;
    }

    /**
     * The render box repeats the interaction box formula exactly; edit both groups together if
     * they are meant to stay equal.
     */
    @Override
    public int getRenderBoxLeft(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return (int) element.x() - BOX_REACH;
    }

    @Override
    public int getRenderBoxRight(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return (int) element.x() + BOX_REACH;
    }

    @Override
    public int getRenderBoxTop(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return (int) element.z() - BOX_REACH;
    }

    @Override
    public int getRenderBoxBottom(XaeroMinimapRouteElement element, RoadRenderContext ctx, float partialTicks) {
        return (int) element.z() + BOX_REACH;
    }

    // Hover popup and menu sizing: our elements are never interactable, so these are inert.
    @Override
    public int getLeftSideLength(XaeroMinimapRouteElement element, Minecraft mc) {
        return 0;
    }

    /**
     * Menu and filter queries return the same label, so every element of this type appears under
     * one name in both places.
     */
    @Override
    public String getMenuName(XaeroMinimapRouteElement element) {
        return DISPLAY_NAME;
    }

    @Override
    public String getFilterName(XaeroMinimapRouteElement element) {
        return DISPLAY_NAME;
    }

    @Override
    public int getMenuTextFillLeftPadding(XaeroMinimapRouteElement element) {
        return 0;
    }

    @Override
    public int getRightClickTitleBackgroundColor(XaeroMinimapRouteElement element) {
        // The element's full ARGB value is passed through unchanged, including whatever alpha it
        // carries.
        return element.argb();
    }

    public boolean shouldScaleBoxWithOptionalScale() {
        return false;
    }
}
