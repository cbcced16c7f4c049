package bili.dongsz.howtogo.client;

/**
 * The context object a minimap element renderer carries and hands back to its reader and
 * provider with every element. HowToGo's elements hold everything they draw, so it carries
 * nothing.
 */
public final class RoadRenderContext {
}
