/* Stand-in for the game's font: a fixed-width font, 6 GUI px a character (9 for CJK and other
   wide characters), 9 px a line. Only what HowToGo calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Font {

    public final int lineHeight = 9;

    /** The advance of one code point, in GUI px. */
    public static int advance(int codePoint) {
        return wide(codePoint) ? 9 : 6;
    }

    private static boolean wide(int cp) {
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                || (cp >= 0x3000 && cp <= 0x303F) || (cp >= 0xFF00 && cp <= 0xFFEF);
    }

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += advance(cp);
            i += Character.charCount(cp);
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int end = 0;
        while (end < text.length()) {
            int cp = text.codePointAt(end);
            width += advance(cp);
            if (width > maxWidth) {
                break;
            }
            end += Character.charCount(cp);
        }
        return text.substring(0, end);
    }

    /** The text wrapped at spaces (and inside words longer than a line) into lines of at most maxWidth. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.length() == 0 ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(new FormattedCharSequence(line.toString()));
                    line.setLength(0);
                }
                String rest = word;
                while (width(rest) > maxWidth) {
                    String part = plainSubstrByWidth(rest, maxWidth);
                    if (part.isEmpty()) {
                        part = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                    }
                    lines.add(new FormattedCharSequence(part));
                    rest = rest.substring(part.length());
                }
                line.append(rest);
            }
            lines.add(new FormattedCharSequence(line.toString()));
        }
        return lines;
    }
}
