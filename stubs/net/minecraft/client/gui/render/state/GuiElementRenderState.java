/* Stand-in for the game's (older) GUI element render state: only what HowToGo implements. */
package net.minecraft.client.gui.render.state;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {

    /** Writes the element's vertices, four per quad, at depth z. */
    void buildVertices(VertexConsumer consumer, float z);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The clip, or null for none. */
    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
