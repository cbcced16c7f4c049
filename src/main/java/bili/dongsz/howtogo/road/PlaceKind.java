package bili.dongsz.howtogo.road;

/** What kind of place a destination or a POI node is. */
public enum PlaceKind {
    PLACE,
    RESOURCE,
    SHOP,
    STATION
}
