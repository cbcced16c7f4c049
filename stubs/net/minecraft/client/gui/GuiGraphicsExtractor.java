/* Stand-in for the game's GUI graphics (draw calls of one frame): only what HowToGo calls. It
   draws into the stand-in game's frame image. */
package net.minecraft.client.gui;

import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

import standin.Canvas;

public class GuiGraphicsExtractor {

    private final Canvas canvas;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(Canvas canvas) {
        this.canvas = canvas;
    }

    /** The stand-in game: the frame it draws into (for a stand-in mod that draws through GuiGraphics). */
    public Canvas canvas() {
        return canvas;
    }

    /** The transform applied to fills, text and scissor boxes. */
    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Fills the box between the corners with an ARGB colour, blended by its alpha. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        canvas.fill(pose, x1, y1, x2, y2, argb);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        canvas.text(pose, text, x, y, argb, shadow);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        canvas.text(pose, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        canvas.text(pose, text.text(), x, y, argb, shadow);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        canvas.pushScissor(pose, x1, y1, x2, y2);
    }

    public void disableScissor() {
        canvas.popScissor();
    }

    /** Draws the state's quads in their vertex colours, clipped to its scissor area. */
    public void submitGuiElementRenderState(GuiElementRenderState state) {
        Canvas.Quads quads = canvas.quads();
        state.buildVertices(quads);
        quads.draw(state.scissorArea());
    }
}
