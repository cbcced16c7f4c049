/* Stand-in for the game's (newer) render pipeline: only what HowToGo calls. Nothing here reads a
   pipeline's settings (the stand-in game draws every submitted state the same way), so it keeps none. */
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.client.renderer.RenderPipelines;

public final class RenderPipeline {

    private RenderPipeline() {
    }

    public static Builder builder(RenderPipelines.Snippet snippet) {
        return new Builder();
    }

    public static final class Builder {

        public Builder withLocation(String location) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline();
        }
    }
}
