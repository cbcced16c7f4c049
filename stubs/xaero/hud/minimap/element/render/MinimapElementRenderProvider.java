/* Stand-in for Xaero's Minimap: hands a renderer its elements for one pass: begin, then hasNext
   and getNext until they run out, then end. */
package xaero.hud.minimap.element.render;

public abstract class MinimapElementRenderProvider<E, C> {

    public abstract void begin(MinimapElementRenderLocation location, C context);

    public abstract boolean hasNext(MinimapElementRenderLocation location, C context);

    public abstract E getNext(MinimapElementRenderLocation location, C context);

    public abstract void end(MinimapElementRenderLocation location, C context);
}
