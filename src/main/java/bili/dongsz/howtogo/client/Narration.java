package bili.dongsz.howtogo.client;

import net.minecraft.client.GameNarrator;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Speaks the navigation's instructions through the game's narrator: each new instruction once when
 * it appears (with the distance to it), and once more when it is due ("now"). What the narrator
 * says follows the player's narrator setting.
 */
public final class Narration {

    /** The sentence last announced, and whether its "now" was announced too. */
    private static String announced;
    private static boolean announcedNow;

    private Narration() {
    }

    /** True when the game's narrator cannot speak (no speech on this system). */
    public static boolean unavailable() {
        GameNarrator narrator = narrator();
        return narrator == null || !narrator.isActive();
    }

    /** Forgets what was said, so the next trip's first instruction is spoken. */
    static void reset() {
        announced = null;
        announcedNow = false;
    }

    /** Once a client tick, from {@link Navigation#tick()}: speaks a changed instruction. */
    static void tick() {
        if (Navigation.target() == null) {
            reset();
            return;
        }
        NavHudReadout readout = NavHudReadout.of();
        String sentence;
        boolean now = false;
        String distance = null;
        switch (readout.state()) {
            case ARRIVED -> sentence = readout.arrivalLine();
            case NO_ROUTE -> sentence = readout.noRouteLine();
            default -> {
                sentence = readout.instruction();
                distance = readout.distance();
                now = distance != null
                        && distance.equals(Component.translatable("hud.howtogo.hud_now").getString());
            }
        }
        if (sentence == null || sentence.isBlank()) return;
        if (sentence.equals(announced)) {
            if (now && !announcedNow) {
                announcedNow = true;
                say(sentence);
            }
            return;
        }
        announced = sentence;
        announcedNow = now;
        boolean measured = distance != null && !now && !"--".equals(distance);
        say(measured ? Component.translatable("hud.howtogo.narrate_ahead", distance, sentence).getString() : sentence);
    }

    private static void say(String text) {
        GameNarrator narrator = narrator();
        if (narrator == null || !narrator.isActive()) return;
        narrator.sayNow(Component.literal(text));
    }

    private static GameNarrator narrator() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.getNarrator();
    }
}
