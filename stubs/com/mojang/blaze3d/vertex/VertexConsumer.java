/* Stand-in for the game's vertex consumer: only what HowToGo calls. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {

    /** Starts a vertex at this position. */
    VertexConsumer addVertex(float x, float y, float z);

    /** Colours the vertex just added (0..255 each). */
    VertexConsumer setColor(int red, int green, int blue, int alpha);
}
