/* Stand-in game (host): loads mods the way the loader does. It finds the classes annotated @Mod in
   the classpath's class folders (class files are searched for the annotation before any is loaded),
   keeps those of this side, and builds each with its mod bus and container. */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

public final class Loader {

    private static final byte[] DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.US_ASCII);

    /** A built mod: its id, its mod bus and the instance. */
    public record Loaded(String modId, IEventBus bus, Object instance) {
    }

    static {
        // The event bus logs through log4j's API; its simple logger, without a warning that no backend is there.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private Loader() {
    }

    /** Builds every @Mod class of this side. */
    public static List<Loaded> load(Dist side) {
        ClassLoader loader = Loader.class.getClassLoader();
        List<Loaded> loaded = new ArrayList<>();
        for (String name : candidates(loader)) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !Arrays.asList(mod.dist()).contains(side)) {
                continue;
            }
            // A stand-in mod is built only when the run names it (game.mods): a mod not installed is not loaded.
            if (!Mods.loaded(mod.value())) {
                continue;
            }
            // Entries of one mod id share its container and bus.
            ModContainer container = ModList.get().container(mod.value());
            if (container.getEventBus() == null) {
                container.setEventBus(BusBuilder.builder().build());
            }
            IEventBus bus = container.getEventBus();
            loaded.add(new Loaded(mod.value(), bus, construct(type, bus, container)));
        }
        return loaded;
    }

    /** "id (class), ...", or "none": the start line's list of the built mods. */
    public static String names(List<Loaded> mods) {
        StringBuilder names = new StringBuilder();
        for (Loaded mod : mods) {
            names.append(names.length() == 0 ? "" : ", ").append(mod.modId()).append(" (")
                    .append(mod.instance().getClass().getName()).append(')');
        }
        return names.length() == 0 ? "none" : names.toString();
    }

    /** Posts the event once on every mod's bus. */
    public static <E extends Event> E post(List<Loaded> mods, E event) {
        for (IEventBus bus : mods.stream().map(Loaded::bus).distinct().toList()) {
            bus.post(event);
        }
        return event;
    }

    private static Object construct(Class<?> type, IEventBus bus, ModContainer container) {
        Constructor<?> best = null;
        for (Constructor<?> c : type.getConstructors()) {
            boolean fits = true;
            for (Class<?> p : c.getParameterTypes()) {
                fits &= p == IEventBus.class || p == ModContainer.class;
            }
            if (fits && (best == null || c.getParameterCount() > best.getParameterCount())) {
                best = c;
            }
        }
        if (best == null) {
            throw new IllegalStateException("Mod class " + type.getName()
                    + " has no public constructor taking (IEventBus, ModContainer)");
        }
        Object[] args = new Object[best.getParameterCount()];
        Class<?>[] params = best.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = params[i] == IEventBus.class ? bus : container;
        }
        try {
            return best.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e);
        }
    }

    /** Names of the classes whose files mention @Mod, in the classpath's class folders. */
    private static Set<String> candidates(ClassLoader loader) {
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(""))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path folder = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String path = folder.relativize(file).toString().replace('\\', '/');
                        if (path.endsWith(".class") && mentions(Files.readAllBytes(file))) {
                            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static boolean mentions(byte[] bytes) {
        outer:
        for (int i = 0; i + DESCRIPTOR.length <= bytes.length; i++) {
            for (int j = 0; j < DESCRIPTOR.length; j++) {
                if (bytes[i + j] != DESCRIPTOR[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
