/* Stand-in for the game's buffer source: only what HowToGo names (a parameter type). */
package net.minecraft.client.renderer;

public interface MultiBufferSource {

    final class BufferSource implements MultiBufferSource {
    }
}
