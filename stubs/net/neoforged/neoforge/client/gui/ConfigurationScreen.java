/* Stand-in for the loader's generic config screen: one row per value of the mod's configs, its
   translated name and its value; a left click on a true/false row flips and saves it. */
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Shows one row per config value, where a left click flips a true/false value and saves it at
 * once. The loader's screen uses a widget for each kind of value, so numbers and text can be
 * edited there too.
 */
public class ConfigurationScreen extends Screen {

    private static final int TOP = 28;
    private static final int ROW = 12;
    private static final int LEFT_BUTTON = 0;

    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.literal(container.getModId() + " configuration"));
        this.container = container;
        this.parent = parent;
    }

    private List<ModConfigSpec.ConfigValue<?>> rows() {
        List<ModConfigSpec.ConfigValue<?>> rows = new ArrayList<>();
        for (ModConfigSpec spec : container.configs().values()) {
            rows.addAll(spec.values());
        }
        return rows;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, (width - font.width(title)) / 2, 10, 0xFFFFFFFF, true);
        List<ModConfigSpec.ConfigValue<?>> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            int y = TOP + i * ROW;
            ModConfigSpec.ConfigValue<?> value = rows.get(i);
            if (mouseY >= y - 1 && mouseY < y + ROW - 1) {
                graphics.fill(16, y - 2, width - 16, y + ROW - 2, 0x40FFFFFF);
            }
            graphics.text(font, Component.translatable(value.translationKey()), 20, y, 0xFFE0E0E0, false);
            String shown = String.valueOf(value.get());
            graphics.text(font, shown, width - 20 - font.width(shown), y, 0xFFFFFF80, false);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        int index = (int) ((event.y() - TOP + 2) / ROW);
        List<ModConfigSpec.ConfigValue<?>> rows = rows();
        if (event.button() == LEFT_BUTTON && event.y() >= TOP - 2 && index < rows.size()
                && rows.get(index) instanceof ModConfigSpec.BooleanValue flag) {
            flag.set(!flag.get());
            flag.save();
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
