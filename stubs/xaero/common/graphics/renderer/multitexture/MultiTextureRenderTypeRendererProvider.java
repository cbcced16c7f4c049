/* Stand-in for Xaero's Minimap: the renderers an element renderer may draw textured geometry
   through. HowToGo only names it as a parameter type, so it carries nothing. */
package xaero.common.graphics.renderer.multitexture;

public final class MultiTextureRenderTypeRendererProvider {
}
