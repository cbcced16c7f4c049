/* Stand-in for the game's (older) render pipeline: only what HowToGo calls. It only holds its settings. */
package com.mojang.blaze3d.pipeline;

import net.minecraft.client.renderer.RenderPipelines;

public final class RenderPipeline {

    private final String location;
    private final boolean cull;

    private RenderPipeline(String location, boolean cull) {
        this.location = location;
        this.cull = cull;
    }

    public static Builder builder(RenderPipelines.Snippet snippet) {
        return new Builder();
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + (cull ? ", cull" : "") + "]";
    }

    public static final class Builder {
        private String location = "";
        private boolean cull = true;

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, cull);
        }
    }
}
