/* Stand-in game (host): one frame drawn into an image. Both GUI graphics stand-ins draw through it. */
package standin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;

public final class Canvas {

    /** The GUI size, in GUI pixels. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    /** A string the frame drew, at its GUI position. */
    public record Text(int x, int y, String text) {
    }

    private final int scale;
    private final BufferedImage image;
    private final Graphics2D g;
    private final java.awt.Font awtFont;
    private final List<Text> texts = new ArrayList<>();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public Canvas(int scale, int background) {
        this.scale = scale;
        this.image = new BufferedImage(WIDTH * scale, HEIGHT * scale, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new Color(background, true));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // Text is drawn with a 9-point AWT monospaced font rather than Minecraft's own font
        // textures, so a shot shows where text lies but not the game's glyph shapes.
        this.awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    }

    public BufferedImage image() {
        return image;
    }

    public List<Text> texts() {
        return texts;
    }

    private static AffineTransform affine(Matrix3x2f pose) {
        return new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21());
    }

    /** The current scissor, or the whole GUI. */
    private Rectangle clip() {
        return scissors.isEmpty() ? new Rectangle(0, 0, WIDTH, HEIGHT) : scissors.peek();
    }

    /** GUI space, clipped to the current scissor, then the pose. */
    private void begin(Matrix3x2f pose) {
        g.setTransform(AffineTransform.getScaleInstance(scale, scale));
        g.setClip(clip());
        if (pose != null) {
            g.transform(affine(pose));
        }
    }

    private static Color color(int argb) {
        return new Color(argb, true);
    }

    public void fill(Matrix3x2f pose, int x1, int y1, int x2, int y2, int argb) {
        begin(pose);
        g.setColor(color(argb));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void text(Matrix3x2f pose, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || text.isEmpty()) {
            return;
        }
        float[] at = {x, y};
        if (pose != null) {
            affine(pose).transform(at, 0, at, 0, 1);
        }
        Font font = new Font();
        if (clip().intersects(new Rectangle((int) at[0], (int) at[1], Math.max(1, font.width(text)), font.lineHeight))) {
            texts.add(new Text(Math.round(at[0]), Math.round(at[1]), text));
        }
        begin(pose);
        g.setFont(awtFont);
        if (shadow) {
            int dark = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            glyphs(text, x + 1, y + 1, dark);
        }
        glyphs(text, x, y, argb);
    }

    /** Each code point in its own fixed-width cell, so the picture matches the stand-in font's widths. */
    private void glyphs(String text, int x, int y, int argb) {
        g.setColor(color(argb));
        float cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int advance = Font.advance(cp);
            String glyph = new String(Character.toChars(cp));
            float glyphWidth = (float) awtFont.getStringBounds(glyph, g.getFontRenderContext()).getWidth();
            g.drawString(glyph, cx + (advance - 1 - glyphWidth) / 2f, y + 7.5f);
            cx += advance;
            i += Character.charCount(cp);
        }
    }

    /** Clips further drawing to the box, within the current clip; the pose moves the box. */
    public void pushScissor(Matrix3x2f pose, int x1, int y1, int x2, int y2) {
        Shape box = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (pose != null) {
            box = affine(pose).createTransformedShape(box);
        }
        Rectangle clipped = box.getBounds().intersection(clip());
        if (clipped.isEmpty()) {
            clipped = new Rectangle(0, 0, 0, 0);
        }
        scissors.push(clipped);
    }

    public void popScissor() {
        scissors.pop();
    }

    /** A consumer that collects vertices; {@link Quads#draw} fills them, four to a quad. */
    public Quads quads() {
        return new Quads();
    }

    public final class Quads implements VertexConsumer {
        private final List<float[]> vertices = new ArrayList<>(); // x, y, r, g, b, a

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The z coordinate is dropped here, and each vertex starts as opaque white until
            // setColor changes it; the game's vertex consumers keep z as part of the vertex.
            vertices.add(new float[] {x, y, 255, 255, 255, 255});
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            float[] v = vertices.get(vertices.size() - 1);
            v[2] = red;
            v[3] = green;
            v[4] = blue;
            v[5] = alpha;
            return this;
        }

        /** Fills every whole quad (0-1-2-3) in its corners' mean colour, clipped to scissor when not null. */
        public void draw(ScreenRectangle scissor) {
            g.setTransform(AffineTransform.getScaleInstance(scale, scale));
            Rectangle clip = new Rectangle(0, 0, WIDTH, HEIGHT);
            if (scissor != null) {
                clip = clip.intersection(new Rectangle(scissor.x(), scissor.y(), scissor.width(), scissor.height()));
            }
            g.setClip(clip);
            for (int q = 0; q + 3 < vertices.size(); q += 4) {
                Path2D.Float path = new Path2D.Float();
                float[] mean = new float[4];
                for (int k = 0; k < 4; k++) {
                    float[] v = vertices.get(q + k);
                    if (k == 0) {
                        path.moveTo(v[0], v[1]);
                    } else {
                        path.lineTo(v[0], v[1]);
                    }
                    for (int c = 0; c < 4; c++) {
                        mean[c] += v[2 + c] / 4f;
                    }
                }
                path.closePath();
                // Each quad is filled in one flat colour, the mean of its four corners, whereas
                // the game's GPU pipeline blends vertex colours across the quad, so a gradient
                // shows here as one solid block.
                g.setColor(new Color(channel(mean[0]), channel(mean[1]), channel(mean[2]), channel(mean[3])));
                g.fill(path);
            }
        }

        private int channel(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
