/* Stand-in game (host): loads mods the way the loader does. It finds the classes annotated @Mod on
   the classpath (class files are searched for the annotation before any is loaded), keeps those of
   this side, and builds each with its mod bus and container. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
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

    /** A built mod: its container and its mod bus. */
    public record Loaded(String modId, ModContainer container, IEventBus bus, Object instance) {
    }

    private Loader() {
    }

    /** Builds every @Mod class of this side; an empty dist counts for both sides. */
    public static List<Loaded> load(Dist side) {
        ClassLoader loader = Loader.class.getClassLoader();
        Map<String, IEventBus> buses = new LinkedHashMap<>();
        List<Loaded> loaded = new ArrayList<>();
        for (String name : candidates(loader)) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || (mod.dist().length > 0 && !Arrays.asList(mod.dist()).contains(side))) {
                continue;
            }
            // A stand-in mod is built only when the run names it (game.mods): a mod not installed is not loaded.
            if (!Mods.loaded(mod.value())) {
                continue;
            }
            IEventBus bus = buses.computeIfAbsent(mod.value(), id -> BusBuilder.builder().build());
            ModContainer container = ModList.get().container(mod.value());
            container.setEventBus(bus);
            loaded.add(new Loaded(mod.value(), container, bus, construct(type, bus, container, side)));
        }
        return loaded;
    }

    /** Posts the event on every mod's bus. */
    public static <E extends Event> E post(List<Loaded> mods, E event) {
        Set<IEventBus> done = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Loaded mod : mods) {
            if (done.add(mod.bus())) {
                mod.bus().post(event);
            }
        }
        return event;
    }

    private static Object construct(Class<?> type, IEventBus bus, ModContainer container, Dist side) {
        Constructor<?> best = null;
        for (Constructor<?> c : type.getConstructors()) {
            boolean fits = true;
            for (Class<?> p : c.getParameterTypes()) {
                fits &= p == IEventBus.class || p == ModContainer.class || p == Dist.class;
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
            args[i] = params[i] == IEventBus.class ? bus : params[i] == ModContainer.class ? container : side;
        }
        try {
            return best.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e);
        }
    }

    /** Names of the classes whose files mention @Mod: in class folders, and in jars that hold a mods.toml. */
    private static Set<String> candidates(ClassLoader loader) {
        Set<String> names = new TreeSet<>();
        try {
            Set<Path> folders = new LinkedHashSet<>();
            for (URL url : Collections.list(loader.getResources(""))) {
                if ("file".equals(url.getProtocol())) {
                    folders.add(Path.of(url.toURI()));
                }
            }
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    if (mentions(in.readAllBytes())) {
                                        names.add(className(entry.getName()));
                                    }
                                }
                            }
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    folders.add(Path.of(url.toURI()).getParent().getParent());
                }
            }
            for (Path folder : folders) {
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (file.toString().endsWith(".class") && mentions(Files.readAllBytes(file))) {
                            names.add(className(folder.relativize(file).toString().replace('\\', '/')));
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

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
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
