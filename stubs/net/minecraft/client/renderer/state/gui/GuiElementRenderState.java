/* Stand-in for the game's GUI element render state: only what HowToGo implements. */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {

    /** Writes the element's vertices, four per quad. */
    void buildVertices(VertexConsumer consumer);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The clip, or null for none. */
    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
