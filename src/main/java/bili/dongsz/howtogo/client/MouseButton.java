package bili.dongsz.howtogo.client;

/**
 * Names the mouse-button codes the screens dispatch on, so the click handling reads as
 * intent rather than a bare number.
 */
public final class MouseButton {

    /** Left mouse button. */
    public static final int LEFT = 0;

    /** Right mouse button. */
    public static final int RIGHT = 1;

    /**
     * Holds constants only and is never instantiated.
     */
    private MouseButton() {
    }
}
