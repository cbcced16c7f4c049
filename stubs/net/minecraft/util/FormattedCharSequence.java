/* Stand-in for the game's formatted character sequence: here a plain line of text. */
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
