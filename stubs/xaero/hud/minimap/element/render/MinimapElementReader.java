/* Stand-in for Xaero's Minimap: tells the minimap where an element of type E is and how it is
   shown. The minimap calls isHidden and getRenderX/getRenderZ; the rest are declared because
   HowToGo's reader overrides them. */
package xaero.hud.minimap.element.render;

import net.minecraft.client.Minecraft;

public abstract class MinimapElementReader<E, C> {

    public abstract boolean isHidden(E element, C context);

    /** The element's world position. */
    public abstract double getRenderX(E element, C context, float partialTicks);

    public abstract double getRenderY(E element, C context, float partialTicks);

    public abstract double getRenderZ(E element, C context, float partialTicks);

    public abstract boolean isInteractable(MinimapElementRenderLocation location, E element);

    public abstract int getInteractionBoxLeft(E element, C context, float partialTicks);

    public abstract int getInteractionBoxRight(E element, C context, float partialTicks);

    public abstract int getInteractionBoxTop(E element, C context, float partialTicks);

    public abstract int getInteractionBoxBottom(E element, C context, float partialTicks);

    public abstract int getRenderBoxLeft(E element, C context, float partialTicks);

    public abstract int getRenderBoxRight(E element, C context, float partialTicks);

    public abstract int getRenderBoxTop(E element, C context, float partialTicks);

    public abstract int getRenderBoxBottom(E element, C context, float partialTicks);

    public abstract int getLeftSideLength(E element, Minecraft minecraft);

    public abstract String getMenuName(E element);

    public abstract String getFilterName(E element);

    public abstract int getMenuTextFillLeftPadding(E element);

    public abstract int getRightClickTitleBackgroundColor(E element);
}
