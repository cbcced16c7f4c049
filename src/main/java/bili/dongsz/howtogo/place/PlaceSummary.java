package bili.dongsz.howtogo.place;

/**
 * A description reduced for display in one line: when {@code truncated} is set, the text was cut and
 * carries no marker of its own -- {@link #display()} adds one.
 */
public record PlaceSummary(String text, boolean truncated) {

    /** The text as it should be drawn. */
    public String display() {
        return truncated && !text.isEmpty() ? text + "…" : text;
    }
}
