package bili.dongsz.howtogo.api;

/** Something that can state a layer of the road network. */
public interface RoadDataSource {

    /** The layer's current version - any change means the layer is read again. */
    int version();

    /** Writes the layer for the given dimension id into {@code writer}. */
    void write(RoadDataWriter writer, String dimension);
}
