/* Stand-in for the game's render pipeline: only what HowToGo calls. Nothing here reads a
   pipeline's settings, so the builder chain HowToGo writes is the pipeline itself and keeps none. */
package com.mojang.blaze3d.pipeline;

import net.minecraft.client.renderer.RenderPipelines;

public final class RenderPipeline {

    private RenderPipeline() {
    }

    public static RenderPipeline builder(RenderPipelines.Snippet snippet) {
        return new RenderPipeline();
    }

    public RenderPipeline withLocation(String location) {
        return this;
    }

    public RenderPipeline withCull(boolean cull) {
        return this;
    }

    public RenderPipeline build() {
        return this;
    }
}
