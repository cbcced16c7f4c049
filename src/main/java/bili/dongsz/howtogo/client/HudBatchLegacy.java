/*
 * Collects HUD vertices (position and RGBA colour) from HudDraw callers into a growable float
 * array, applying the current GUI pose and tracking a bounding box as they arrive. beginBatch
 * hands out one of eight pooled instances round-robin and resets it, vertex appends data, and end
 * copies the vertices into a GuiElementRenderState passed to HudSubmit. The same instance is
 * handed out again after eight more beginBatch calls.
 */
package bili.dongsz.howtogo.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.state.GuiElementRenderState;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Minimal HUD geometry batching.
 *
 * <p>HUD vertices are collected into a single submission via {@link HudSubmit} instead of one per primitive.
 */
public final class HudBatchLegacy implements HudDraw.VertexSink {

    /**
     * Derived from the GUI snippet pipeline with culling disabled, so triangles draw whichever way
     * they wind.
     */
    public static final RenderPipeline HUD_PIPELINE = RenderPipeline.builder(RenderPipelines.GUI_SNIPPET)
            .withLocation("howtogo_pipeline_hud_quads")
            .withCull(false).build();

    private static final HudBatchLegacy[] POOL = new HudBatchLegacy[8];
    private static int poolCursor;
    static { for (int i = 0; i < POOL.length; i++) POOL[i] = new HudBatchLegacy(); }

    /** Grab a batch (object-pooled); {@link #end(GuiGraphics)} flushes it. */
    public static HudBatchLegacy beginBatch(GuiGraphics graphics) {
        HudBatchLegacy batch = POOL[poolCursor];
        // Wraps round-robin: cursor 7 becomes (7 + 1) % 8 = 0.
        poolCursor = (poolCursor + 1) % POOL.length;
        batch.reset(graphics.pose());
        return batch;
    }

    private Matrix3x2fStack pose;

    // 6 floats per vertex: x, y, r, g, b, a
    private float[] data = new float[64 * 4 * 6];
    private int vertices;
    /**
     * Sentinel extremes make the first vertex set both minimum and maximum.
     */
    private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    private final Vector2f transformed = new Vector2f();

    private void reset(Matrix3x2fStack pose) {
        this.pose = pose;
        this.vertices = 0;
        this.minX = this.minY = Float.MAX_VALUE;
        this.maxX = this.maxY = -Float.MAX_VALUE;
    }

    @Override
    public void vertex(double x, double y, int r, int g, int b, int a) {
        float vx, vy;
        // After end clears pose, vertices are stored untransformed.
        if (pose != null) {
            pose.transformPosition((float) x, (float) y, transformed);
            vx = transformed.x;
            vy = transformed.y;
        } else {
            vx = (float) x;
            vy = (float) y;
        }

        // Initial capacity is 1536 floats (256 vertices); the 257th vertex needs 1542, so the
        // array doubles to 3072.
        if (vertices * 6 + 6 > data.length) data = Arrays.copyOf(data, data.length * 2);
        data[vertices * 6]     = vx;
        data[vertices * 6 + 1] = vy;
        // Colour ints are stored as floats and cast back in buildVertices; values 0–255 round-trip
        // exactly.
        data[vertices * 6 + 2] = r;
        data[vertices * 6 + 3] = g;
        data[vertices * 6 + 4] = b;
        data[vertices * 6 + 5] = a;
        if (vx < minX) minX = vx;
        if (vx > maxX) maxX = vx;
        if (vy < minY) minY = vy;
        if (vy > maxY) maxY = vy;
        vertices++;
    }

    /** Snapshot this batch and submit it if it has any vertices. */
    public void end(GuiGraphics graphics) {
        if (vertices > 0) HudSubmit.submit(graphics, snapshot());
        // Drops the pose reference so a later vertex call without beginBatch does not use a stale
        // stack.
        pose = null;
    }

    private GuiElementRenderState snapshot() {
        // Trimmed copy keeps the snapshot intact when this pooled batch's data array is later
        // overwritten.
        final float[] owned = Arrays.copyOf(data, vertices * 6);
        final int count = vertices;
        final float x0 = minX, y0 = minY, x1 = maxX, y1 = maxY;
        return new GuiElementRenderState() {
            @Override
            public void buildVertices(VertexConsumer vc, float z) {
                for (int i = 0; i < count; i++) {
                    vc.addVertex(owned[i * 6], owned[i * 6 + 1], z)
                      .setColor((int) owned[i * 6 + 2], (int) owned[i * 6 + 3],
                                (int) owned[i * 6 + 4], (int) owned[i * 6 + 5]);
                }
            }
            @Override public RenderPipeline pipeline() { return HudBatchLegacy.HUD_PIPELINE; }
            @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
            @Override public ScreenRectangle scissorArea() { return null; }
            @Override public ScreenRectangle bounds() {
                // Floors the minimum and ceils the maximum, e.g. x from 1.5 to 10.2 gives x 1,
                // width 11 - 1 = 10.
                int ix = (int) Math.floor(x0), iy = (int) Math.floor(y0);
                return new ScreenRectangle(ix, iy, (int) Math.ceil(x1) - ix, (int) Math.ceil(y1) - iy);
            }
        };
    }
}
