/* Stand-in game (host): what commands and stand-ins print. Each line goes to standard output and,
   during Game.run, into the text that run returns. */
package standin;

public final class Out {

    private static StringBuilder capture;

    private Out() {
    }

    public static synchronized void line(String text) {
        System.out.println(text);
        if (capture != null) {
            capture.append(text).append('\n');
        }
    }

    static synchronized void begin() {
        capture = new StringBuilder();
    }

    static synchronized String end() {
        String text = capture == null ? "" : capture.toString();
        capture = null;
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }
}
