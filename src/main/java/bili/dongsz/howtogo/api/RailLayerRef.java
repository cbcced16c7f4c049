package bili.dongsz.howtogo.api;

/** One rail layer, as offered to the layer picker. */
public record RailLayerRef(
    /** The layer id. */
    String id,
    /** The lang key of the shown name. */
    String displayNameKey,
    /** How many segments the layer has. */
    int segmentCount,
    /** Whether the layer can be edited. */
    boolean editable
) {
}
