package bili.dongsz.howtogo.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * A batch of screen-space colored vertices submitted as one gui render state.
 *
 * <p>Vertices are transformed by the pose when written, stored as six floats each, and
 * copied into the submitted state when the batch ends, so the batch itself can be reused.</p>
 */
public final class HudBatchNewer implements HudDraw.VertexSink {

    /** The pipeline every HUD batch draws through. */
    public static final RenderPipeline HUD_PIPELINE =
        RenderPipeline
            .builder(RenderPipelines.GUI_SNIPPET)
            .withLocation("howtogo_pipeline_hud_quads")
            .withCull(false)
            .build();

    /** How many batches the ring holds. */
    private static final int POOL_SIZE = 8;

    /**
     * At most eight batches can be open at once. A ninth beginBatch resets the first while it may
     * still be in use.
     */
    private static final HudBatchNewer[] POOL = new HudBatchNewer[POOL_SIZE];
    private static int poolCursor;

    static {
        for (var index = 0; index < POOL.length; index += 1) {
            POOL[index] = new HudBatchNewer();
        }
    }

    /** Takes the next batch from the ring, emptied and bound to the pose of {@code graphics}. */
    public static HudBatchNewer beginBatch(GuiGraphicsExtractor graphics) {
        var batch = POOL[poolCursor];
        // Wraps around, for example from cursor 7 back to 0.
        poolCursor = (poolCursor + 1) % POOL_SIZE;
        batch.reset(graphics.pose());
        return batch;
    }

    /** The transform applied to written vertices; {@code null} when none is bound. */
    private Matrix3x2fStack pose;

    /** Initial capacity in vertices; the buffer doubles when it is full. */
    private static final int INITIAL_VERTICES = 256;

    /** One vertex, six floats: x, y, r, g, b, a. */
    private float[] data = new float[INITIAL_VERTICES * 6];
    private int vertices;

    /**
     * -Float.MAX_VALUE is the lowest float, whereas Float.MIN_VALUE is the smallest positive one
     * and would be wrong as a starting maximum.
     */
    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;

    /** The transformed point, reused on every call. */
    private final Vector2f transformed = new Vector2f();

    private void reset(Matrix3x2fStack pose) {
        this.pose = pose;
        this.vertices = 0;
        this.minX = this.minY = Float.MAX_VALUE;
        this.maxX = this.maxY = -Float.MAX_VALUE;
    }

    /** Submits the batch, if it has any vertices, and unbinds the pose. */
    public void end(GuiGraphicsExtractor graphics) {
        if (vertices > 0) {
            HudSubmit.submit(graphics, snapshot());
        }
        // After end, any further vertices are written untransformed until the next beginBatch.
        pose = null;
    }

    /** A render state holding its own copy of the batch's vertices and bounds. */
    private GuiElementRenderState snapshot() {
        // Trimmed to the used part, for example 3 vertices give 18 floats. Later writes to data
        // cannot reach the submitted state.
        var owned = Arrays.copyOf(data, vertices * 6);
        var count = vertices;
        var x0 = minX;
        var y0 = minY;
        var x1 = maxX;
        var y1 = maxY;

        return new GuiElementRenderState() {
            @Override
            public void buildVertices(VertexConsumer vc) {
                for (var index = 0; index < count; index += 1) {
                    // Color channels are stored as floats and cast back. Whole values from 0 to
                    // 255 round-trip exactly.
                    vc.addVertex(owned[index * 6], owned[index * 6 + 1], 0.0F).setColor(
                        (int) owned[index * 6 + 2],
                        (int) owned[index * 6 + 3],
                        (int) owned[index * 6 + 4],
                        (int) owned[index * 6 + 5]
                    );
                }
            }

            @Override
            public RenderPipeline pipeline() {
                return HUD_PIPELINE;
            }

            @Override
            public TextureSetup textureSetup() {
                return TextureSetup.noTexture();
            }

            @Override
            public ScreenRectangle scissorArea() {
                return null;
            }

            @Override
            public ScreenRectangle bounds() {
                // floor and ceil make the box cover fractional edges, for example x from 1.5 to
                // 4.2 gives left 1 and width 4.
                var left = (int) Math.floor(x0);
                var top = (int) Math.floor(y0);

                return new ScreenRectangle(left, top, (int) Math.ceil(x1) - left, (int) Math.ceil(y1) - top);
            }
        };
    }

    @Override
    public void vertex(double x, double y, int r, int g, int b, int a) {
        float px;
        float py;
        if (pose != null) {
            // The pose is applied when the vertex is written, so later changes to the pose stack
            // do not move it.
            pose.transformPosition((float) x, (float) y, transformed);
            px = transformed.x;
            py = transformed.y;
        } else {
            px = (float) x;
            py = (float) y;
        }

        // For example, the first 256 vertices fill 1536 floats, and the 257th doubles the buffer
        // to 3072.
        if (vertices * 6 + 6 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }

        data[vertices * 6] = px;
        data[vertices * 6 + 1] = py;
        data[vertices * 6 + 2] = r;
        data[vertices * 6 + 3] = g;
        data[vertices * 6 + 4] = b;
        data[vertices * 6 + 5] = a;
        vertices += 1;

        if (px < minX) minX = px;
        if (px > maxX) maxX = px;
        if (py < minY) minY = py;
        if (py > maxY) maxY = py;
    }
}
