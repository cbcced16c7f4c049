package bili.dongsz.howtogo.client.xaero;

import bili.dongsz.howtogo.HowToGo;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Connects this mod to Xaero's Minimap by reflection, only when Xaero's Minimap is actually present.
 *
 * <p>The Xaero-specific layer lives in {@code client.xaero.minimap} and is never linked from here directly;
 * it is looked up by name and its registration method is invoked reflectively, so a build or an install
 * without Xaero's Minimap still loads.</p>
 *
 * <p>Registration may not succeed on the first try, so it is retried from the client tick until it
 * succeeds, fails, or the attempt limit is reached.</p>
 */
public final class XaeroMinimapBridge {

    private static final String MINIMAP_MOD_ID = "xaerominimap";

    private static final String LAYER_CLASS = "bili.dongsz.howtogo.client.xaero.minimap.XaeroMinimapRouteLayer";
    private static final String REGISTER_METHOD = "tryRegister";

    /** Ticks to wait for Xaero's minimap to exist before assuming it never will. */
    private static final int GIVE_UP_TICKS = 200;

    /**
     * attempts, registerMethod and looked are touched only from onClientTick, directly or through
     * entryPoint.
     */
    private static int attempts;

    private static Method registerMethod;

    private static boolean looked;

    private static volatile boolean registered;
    private static volatile boolean failed;

    /**
     * Why the overlay is or is not registered. Kept short and free of stack traces; the full report goes to
     * the log.
     */
    private static volatile String diagnosis = "registration has not been attempted yet";

    private XaeroMinimapBridge() {
    }

    public static void onClientTick() {
        // Once settled, every later tick returns here without any lookup or reflection.
        if (registered || failed) {
            return;
        }
        if (!isMinimapLoaded()) {
            failed = true;
            diagnosis = "Xaero's Minimap is not installed";
            return;
        }
        Method entry = entryPoint();
        if (entry == null) {
            failed = true;
            diagnosis = "this build was compiled without Xaero's Minimap support "
                    + "(no minimap jar in libs/ for this node)";
            return;
        }
        // Attempts are counted only once the mod is loaded and the entry point exists. Each tick
        // where tryRegister does not return true uses one, so up to 200 calls are made and the
        // 201st tick gives up.
        if (++attempts > GIVE_UP_TICKS) {
            failed = true;
            diagnosis = "Xaero's Minimap did not finish initialising its minimap in time";
            HowToGo.LOGGER.warn("[HowToGo] Xaero's Minimap is installed but its minimap never became "
                    + "available; the navigation overlay will not be registered");
            return;
        }
        try {
            Object answer = entry.invoke(null);
            // Only an exact Boolean.TRUE counts as success. False, null or any other result leaves
            // both flags clear, so the next tick tries again.
            if (Boolean.TRUE.equals(answer)) {
                registered = true;
                diagnosis = "registered with Xaero's Minimap";
            }
        } catch (Throwable t) {
            failed = true;
            diagnosis = "registering with Xaero's Minimap failed: " + t;
            HowToGo.LOGGER.warn("[HowToGo] could not register the navigation overlay with Xaero's Minimap; "
                    + "the in-HUD map will be used", t);
        }
    }

    public static boolean isRegistered() {
        return registered;
    }

    /** True once no further registration is possible, successfully or not. */
    public static boolean isSettled() {
        return registered || failed;
    }

    public static String diagnosis() {
        return diagnosis;
    }

    private static boolean isMinimapLoaded() {
        return ModList.get().isLoaded(MINIMAP_MOD_ID);
    }

    /**
     * The lookup runs once. A missing class or method is cached as null, so the class is never
     * searched for again and onClientTick settles as failed on that same tick.
     */
    private static Method entryPoint() {
        if (!looked) {
            looked = true;
            try {
                registerMethod = Class.forName(LAYER_CLASS).getMethod(REGISTER_METHOD);
            } catch (Throwable missing) {
                registerMethod = null;
            }
        }
        return registerMethod;
    }
}
