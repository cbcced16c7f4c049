package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.api.DestinationSources;
import bili.dongsz.howtogo.api.SelfCheck;
import bili.dongsz.howtogo.mtr.MtrServerData;
import bili.dongsz.howtogo.route.DestinationSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * The built-in checks of the self-test. Each looks at one part of the mod or one integration and
 * changes nothing: the integration probes only load classes (without initialising them) or read
 * what was already bound. An integration whose mod is not installed passes: there is nothing to
 * read, and nothing is broken.
 */
public final class SelfTest {

    /** MTR's mod id, whose server data {@link MtrServerData} reads. */
    private static final String MTR_MOD_ID = "mtr";
    /** MTR Map Overlay's mod id, whose toggles {@link MtrOverlayToggles} reads. */
    private static final String MTR_OVERLAY_MOD_ID = "mtrmap";

    private static final List<Check> CHECKS = List.of(
            new Check("selftest.howtogo.config", SelfTest::config),
            new Check("selftest.howtogo.destinations", SelfTest::destinations),
            new Check("selftest.howtogo.pinyin", SelfTest::pinyin),
            new Check("selftest.howtogo.theme", SelfTest::theme),
            new Check("selftest.howtogo.sky", SelfTest::sky),
            new Check("selftest.howtogo.roadweaver", SelfTest::roadWeaver),
            new Check("selftest.howtogo.roadweaver_full_map", SelfTest::roadWeaverFullMap),
            new Check("selftest.howtogo.mtr_overlay", SelfTest::mtrOverlay),
            new Check("selftest.howtogo.mtr_server", SelfTest::mtrServer));

    private SelfTest() {
    }

    /** One check's result; {@code name} is a translation key. */
    public record Result(String name, boolean ok, String detail) {
    }

    private record Check(String name, Supplier<SelfCheck.Result> body) {
    }

    /** Runs every built-in check, in order; a check that throws is a failed result. */
    public static List<Result> run() {
        List<Result> results = new ArrayList<>(CHECKS.size());
        for (Check check : CHECKS) {
            SelfCheck.Result result;
            try {
                result = check.body().get();
            } catch (RuntimeException | LinkageError broke) {
                result = new SelfCheck.Result(false, broke.toString());
            }
            results.add(new Result(check.name(), result.ok(), result.detail()));
        }
        return results;
    }

    // -- The mod's own parts --

    /** Reading an option of a config that was never loaded throws. */
    private static SelfCheck.Result config() {
        return pass("selftest.howtogo.config.ok", RoadConfig.uiTheme().id(), RoadConfig.defaultTravelMode().id(),
                RoadConfig.webMapAutoStart());
    }

    /** Every registered destination source answers without throwing. */
    private static SelfCheck.Result destinations() {
        List<String> broken = new ArrayList<>();
        int count = 0;
        for (DestinationSource source : DestinationSources.all()) {
            try {
                if (source.isAvailable()) count += source.destinations().size();
            } catch (RuntimeException | LinkageError broke) {
                broken.add(source.id());
            }
        }
        if (!broken.isEmpty()) return fail("selftest.howtogo.destinations.broken", String.join(", ", broken));
        return pass("selftest.howtogo.destinations.ok", DestinationSources.all().size(), count);
    }

    /** Chinese names must come out in Latin letters, or Chinese world folders all get the same name. */
    private static SelfCheck.Result pinyin() {
        String sample = "\u5317\u4eac";
        String latin = Pinyin.latin(sample);
        boolean ok = latin != null && !latin.isBlank() && latin.chars().allMatch(c -> c < 0x80);
        return ok ? pass("selftest.howtogo.pinyin.ok", sample, latin) : fail("selftest.howtogo.pinyin.failed");
    }

    /** The Auto theme's rule: light only in daylight of a dimension with sky light. */
    private static SelfCheck.Result theme() {
        boolean ok = UiTheme.autoIsLight(true, 1f) && !UiTheme.autoIsLight(true, 0f)
                && !UiTheme.autoIsLight(false, 1f);
        return ok ? pass("selftest.howtogo.theme.ok") : fail("selftest.howtogo.theme.failed");
    }

    /** The daylight the Auto theme reads: in 0..1 in a world, -1 without one. */
    private static SelfCheck.Result sky() {
        float brightness = UiTheme.liveSkyBrightness();
        if (brightness == -1f) return pass("selftest.howtogo.no_world");
        return brightness >= 0f && brightness <= 1f
                ? pass("selftest.howtogo.sky.ok", String.format(Locale.ROOT, "%.2f", brightness))
                : fail("selftest.howtogo.sky.failed", brightness);
    }

    // -- Integrations --

    private static SelfCheck.Result roadWeaver() {
        if (!loaded(RoadWeaverLayer.MOD_ID)) return pass("selftest.howtogo.not_installed");
        return RoadWeaverLayer.classesPresent()
                ? pass("selftest.howtogo.roadweaver.ok")
                : fail("selftest.howtogo.roadweaver.missing");
    }

    /**
     * The server's road store is bound only with the full map switched on in a singleplayer world;
     * elsewhere the client's map snapshot is the source by design.
     */
    private static SelfCheck.Result roadWeaverFullMap() {
        if (!loaded(RoadWeaverLayer.MOD_ID)) return pass("selftest.howtogo.not_installed");
        if (!RoadConfig.roadWeaverFullMap()) return pass("selftest.howtogo.roadweaver_full_map.off");
        if (Minecraft.getInstance().getSingleplayerServer() == null) {
            return pass("selftest.howtogo.roadweaver_full_map.not_singleplayer");
        }
        return RoadWeaverLayer.fullMapReadable()
                ? pass("selftest.howtogo.roadweaver_full_map.ok")
                : fail("selftest.howtogo.roadweaver_full_map.unbound");
    }

    private static SelfCheck.Result mtrOverlay() {
        if (!loaded(MTR_OVERLAY_MOD_ID)) return pass("selftest.howtogo.not_installed");
        if (!MtrOverlayToggles.classesPresent()) return fail("selftest.howtogo.mtr_overlay.missing");
        return MtrOverlayToggles.shapeReadable()
                ? pass("selftest.howtogo.mtr_overlay.ok")
                : fail("selftest.howtogo.mtr_overlay.shape");
    }

    private static SelfCheck.Result mtrServer() {
        if (!loaded(MTR_MOD_ID)) return pass("selftest.howtogo.not_installed");
        return MtrServerData.classesPresent()
                ? pass("selftest.howtogo.mtr_server.ok")
                : fail("selftest.howtogo.mtr_server.missing");
    }

    private static boolean loaded(String modId) {
        return ModList.get() != null && ModList.get().isLoaded(modId);
    }

    private static SelfCheck.Result pass(String key, Object... args) {
        return new SelfCheck.Result(true, Component.translatable(key, args).getString());
    }

    private static SelfCheck.Result fail(String key, Object... args) {
        return new SelfCheck.Result(false, Component.translatable(key, args).getString());
    }
}
