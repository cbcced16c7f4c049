/* Stand-in for the game's typed-character event: only what HowToGo calls. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
