/* Stand-in for the game's built-in render pipelines: only what HowToGo calls. */
package net.minecraft.client.renderer;

public final class RenderPipelines {

    /** A named base that pipelines are built from. */
    public record Snippet(String name) {
    }

    public static final Snippet GUI_SNIPPET = new Snippet("gui");

    private RenderPipelines() {
    }
}
