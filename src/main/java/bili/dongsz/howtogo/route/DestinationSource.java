/*
 * Supplies destinations under an id and display name; implementers must give those, availability
 * and the list, while the other hooks have defaults.
 */
package bili.dongsz.howtogo.route;

import java.util.List;

public interface DestinationSource {
    String id();

    boolean isAvailable();

    String displayName();

    List<Destination> destinations();

    default boolean marksPlaces() {
        return false;
    }

    default int priority() {
        return 100;
    }

    default boolean searchable() {
        return true;
    }

    default String noteKey() {
        return "";
    }
}
