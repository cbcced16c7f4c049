package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;

import xaero.map.WorldMap;
import xaero.map.element.MapElementRenderHandler;

/**
 * Registers HowToGo's road layer with Xaero's World Map.
 */
final class RoadLayerXaero {

    private RoadLayerXaero() {
    }

    /** Returns false when World Map's element render handler is not available yet. */
    static boolean install() {
        // This static field can still be null when the install is attempted; a false result lets
        // the caller try again later.
        final MapElementRenderHandler handler = WorldMap.mapElementRenderHandler;
        if (handler == null) {
            return false;
        }
        // Each call that reaches this point adds one more renderer to the handler.
        handler.add(new RoadElementRenderer(
                new RoadRenderContext(), new RoadElementProvider(), new RoadElementReader()));
        HowToGo.LOGGER.info("[HowToGo] road layer registered with Xaero's World Map");
        return true;
    }
}
