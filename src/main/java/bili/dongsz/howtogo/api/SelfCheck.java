package bili.dongsz.howtogo.api;

/** A check another mod registers for HowToGo's self-test. */
public interface SelfCheck {

    /** The check's name: a translation key, or plain text. */
    String name();

    /** Runs the check. A check that throws counts as failed. */
    Result run();

    /** How a check went, with a short detail line. */
    record Result(boolean ok, String detail) {
    }
}
