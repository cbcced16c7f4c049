package bili.dongsz.howtogo.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

/** The one place a HUD render state is handed to the gui. */
final class HudSubmit {

    private HudSubmit() {
    }

    /** Submits the state through the gui graphics. */
    static void submit(GuiGraphicsExtractor graphics, GuiElementRenderState state) {
        // The state already holds its own copy of the vertices, so it is passed on as is.
        graphics.submitGuiElementRenderState(state);
    }

    /** Submits the state through the older gui graphics. */
    static void submit(GuiGraphics graphics, net.minecraft.client.gui.render.state.GuiElementRenderState state) {
        graphics.submitGuiElementRenderState(state);
    }
}
