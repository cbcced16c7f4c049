/* Stand-in for Xaero's Minimap: where an element render pass draws. The stand-in draws only over
   its minimap. */
package xaero.hud.minimap.element.render;

public enum MinimapElementRenderLocation {
    OVER_MINIMAP
}
