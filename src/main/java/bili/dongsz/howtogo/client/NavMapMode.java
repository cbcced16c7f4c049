/*
 * Decides whether navigation map content goes on Xaero's Minimap or into the HUD, and logs each
 * change of that decision once. The configured minimap mode is honoured only while the Xaero
 * bridge reports itself registered. onClientTick lets the bridge tick before checking, and
 * compares against the last reported mode.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.client.xaero.XaeroMinimapBridge;

public final class NavMapMode {

    /**
     * Last mode logged by onClientTick; null until the first report, so the first tick always
     * reports or defers.
     */
    private static MapDisplayMode reported;

    private NavMapMode() {}

    public static MapDisplayMode effective() {
        if (RoadConfig.mapDisplayMode() != MapDisplayMode.XAERO_MINIMAP) {
            return MapDisplayMode.HUD;
        }
        return XaeroMinimapBridge.isRegistered()
                ? MapDisplayMode.XAERO_MINIMAP
                : MapDisplayMode.HUD;
    }

    public static void onClientTick() {
        XaeroMinimapBridge.onClientTick();

        MapDisplayMode now = effective();
        if (now == reported) {
            return;
        }
        // While the bridge has not settled, a fallback to the HUD is not reported yet, so no
        // warning is logged before the bridge has finished deciding.
        if (now == MapDisplayMode.HUD
                && RoadConfig.mapDisplayMode() == MapDisplayMode.XAERO_MINIMAP
                && !XaeroMinimapBridge.isSettled()) {
            return;
        }
        reported = now;
        if (now == MapDisplayMode.XAERO_MINIMAP) {
            HowToGo.LOGGER.info("[HowToGo] map display mode: navigation map content is drawn on Xaero's Minimap; the HUD carries the readout only");
        } else if (RoadConfig.mapDisplayMode() == MapDisplayMode.XAERO_MINIMAP) {
            HowToGo.LOGGER.warn("[HowToGo] map display mode xaero_minimap is unavailable ({}); falling back to the in-HUD navigation map",
                    XaeroMinimapBridge.diagnosis());
        }
    }

    public static HudAnchor compactAnchor() {
        return RoadConfig.compactHudAnchor();
    }

    public static int compactOffsetX() {
        return RoadConfig.compactHudOffsetX();
    }

    public static int compactOffsetY() {
        return RoadConfig.compactHudOffsetY();
    }
}
