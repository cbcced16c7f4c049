/* Stand-in for Xaero's Minimap: what one element render pass hands its renderers. HowToGo reads
   none of it, so it carries nothing. */
package xaero.hud.minimap.element.render;

public final class MinimapElementRenderInfo {
}
