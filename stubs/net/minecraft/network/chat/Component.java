/* Stand-in for the game's chat component: only what HowToGo calls. Translations come from every
   assets/<mod>/lang/en_us.json in the classpath's folders. */
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Formats a literal, or a translation key whose %s, %d, %N$s and %% are filled from its arguments.
 * Unlike the game's Component, which is an interface whose text carries style, this is a final
 * class with no style, and its translations come only from en_us.json files, read once on first
 * use and never reloaded.
 */
public final class Component {

    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Map<String, String> language;

    private final String key;      // null for a literal
    private final String literal;
    private final Object[] args;

    private Component(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, null, args == null ? new Object[0] : args.clone());
    }

    public static Component literal(String text) {
        return new Component(null, text, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    /** The text: the translation with its arguments put in, or the key itself when it has none. */
    public String getString() {
        if (key == null) {
            return literal;
        }
        String pattern = language().getOrDefault(key, key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if ("%".equals(m.group(2))) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? text(args[index]) : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String text(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public String toString() {
        return getString();
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> map = new HashMap<>();
            try {
                ClassLoader loader = Component.class.getClassLoader();
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    readRoot(roots.nextElement(), map);
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("cannot read the language files", e);
            }
            language = map;
        }
        return language;
    }

    private static void readRoot(URL root, Map<String, String> map) throws IOException, URISyntaxException {
        // Roots inside jars are skipped, so a mod's translations are found only when its assets
        // sit in a folder on the classpath.
        if (!"file".equals(root.getProtocol())) {
            return;
        }
        try (Stream<Path> mods = Files.list(Path.of(root.toURI()))) {
            for (Path mod : (Iterable<Path>) mods::iterator) {
                Path file = mod.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        map.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        }
    }
}
