/* Stand-in for the game's one-line text field, the one widget HowToGo's screens hold: only what
   HowToGo calls, plus focus, clicks, typing, caret keys and drawing. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

/**
 * Keeps one line of text and a caret, edits it from typed code points and GLFW caret keys, and
 * tells the responder each new value; unlike the game's field, it has no selection, clipboard
 * shortcuts or text scrolling.
 */
public class EditBox {

    private final Font font;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private boolean focused;
    private Component hint;
    private String value = "";
    private int maxLength = 32;
    private int caret;
    private Consumer<String> responder = text -> { };

    /**
     * The message argument is ignored here, whereas the game's widget keeps it as its message.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Takes a click inside its box. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Only tests the bounds: the button is ignored and the caret stays put, unlike the game's
        // field, which moves the caret to the click.
        return event.x() >= x && event.y() >= y && event.x() < x + width && event.y() < y + height;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Cuts the value to the new length. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        caret = value.length();
        responder.accept(value);
    }

    /** Told the value after each change. */
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        String typed = new String(Character.toChars(event.codepoint()));
        if (value.length() + typed.length() > maxLength) {
            return true;
        }
        value = value.substring(0, caret) + typed + value.substring(caret);
        caret += typed.length();
        responder.accept(value);
        return true;
    }

    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) {
            return false;
        }
        String before = value;
        switch (event.key()) {
            case 259 -> { // Backspace
                if (caret > 0) {
                    int start = value.offsetByCodePoints(caret, -1);
                    value = value.substring(0, start) + value.substring(caret);
                    caret = start;
                }
            }
            case 261 -> { // Delete
                if (caret < value.length()) {
                    value = value.substring(0, caret) + value.substring(value.offsetByCodePoints(caret, 1));
                }
            }
            case 263 -> caret = caret > 0 ? value.offsetByCodePoints(caret, -1) : 0; // Left
            case 262 -> caret = caret < value.length() ? value.offsetByCodePoints(caret, 1) : caret; // Right
            case 268 -> caret = 0; // Home
            case 269 -> caret = value.length(); // End
            default -> {
                return false;
            }
        }
        if (!value.equals(before)) {
            responder.accept(value);
        }
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, font.plainSubstrByWidth(hint.getString(), width - 8), x + 4, textY, 0xFF707070, false);
            return;
        }
        graphics.text(font, font.plainSubstrByWidth(value, width - 8), x + 4, textY, 0xFFE0E0E0, false);
        if (isFocused()) {
            int caretX = x + 4 + font.width(value.substring(0, caret));
            graphics.fill(caretX, textY - 1, caretX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
