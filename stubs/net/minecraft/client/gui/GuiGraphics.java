/* Stand-in for the game's older GUI graphics: only what HowToGo calls (its pose stack, and
   submitting a render state). It draws into the stand-in game's frame image. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.render.state.GuiElementRenderState;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;

import standin.Canvas;

public class GuiGraphics {

    private final Canvas canvas;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Canvas canvas) {
        this.canvas = canvas;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Draws the state's quads in their vertex colours, clipped to its scissor area. */
    public void submitGuiElementRenderState(GuiElementRenderState state) {
        Canvas.Quads quads = canvas.quads();
        state.buildVertices(quads, 0.0F);
        quads.draw(state.scissorArea());
    }

    /** The pose: a 2D matrix stack whose top can also be read as a 4x4 matrix. */
    public static final class PoseStack extends Matrix3x2fStack {

        PoseStack() {
            super(16);
        }

        public Entry last() {
            return new Entry(this);
        }
    }

    /** The top of the pose stack. */
    public static final class Entry {
        private final Matrix3x2fStack top;

        Entry(Matrix3x2fStack top) {
            this.top = top;
        }

        /** The 2D transform as a 4x4 matrix: x' = m00 x + m10 y + m30, y' = m01 x + m11 y + m31. */
        public Matrix4f pose() {
            return new Matrix4f()
                    .m00(top.m00()).m01(top.m01())
                    .m10(top.m10()).m11(top.m11())
                    .m30(top.m20()).m31(top.m21());
        }
    }
}
