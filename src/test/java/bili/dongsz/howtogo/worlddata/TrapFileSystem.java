/*
 * Wraps the default file system so that a test can make chosen moves fail while every other
 * operation the tested code needs works on real files. Each Path handed out is a dynamic proxy
 * around a real path: method calls go to the real path with Path arguments unwrapped, and Path
 * results are wrapped again. getFileSystem returns this wrapper, so Files calls on a wrapped path
 * are routed to the custom provider. The provider tests each move against the predicate before
 * touching the disk, and forwards listing, byte channels, directory creation, deletion, access
 * checks and attribute reads to the real files. Everything else throws
 * UnsupportedOperationException.
 */
package bili.dongsz.howtogo.worlddata;

import java.io.IOException;
import java.lang.reflect.*;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.*;
import java.nio.file.attribute.*;
import java.nio.file.spi.FileSystemProvider;
import java.util.*;
import java.util.function.Predicate;

/**
 * The default file system seen through a wrapper whose moves of some paths fail. What the tested
 * code calls passes straight through; the rest is unsupported.
 */
final class TrapFileSystem extends FileSystem {

    private final FileSystem base = FileSystems.getDefault();
    /**
     * Files methods reach this provider through path.getFileSystem().provider(), which is why the
     * proxy answers getFileSystem itself.
     */
    private final FileSystemProvider provider = new Provider();
    /** A move of a path this accepts fails. */
    private final Predicate<Path> failsToMove;

    TrapFileSystem(Predicate<Path> failsToMove) {
        this.failsToMove = failsToMove;
    }

    /** {@code path} as seen through this file system: every call goes to {@code path}, paths in and out are mapped. */
    Path wrap(Path path) {
        // The proxy implements only Path, so it carries no other interface of the real path.
        return (Path) Proxy.newProxyInstance(TrapFileSystem.class.getClassLoader(), new Class<?>[] {Path.class}, new Wrapped(path));
    }

    private static Path unwrap(Path path) {
        // Paths not made by wrap are returned unchanged, so unwrapping an already real path is
        // harmless.
        return Proxy.isProxyClass(path.getClass()) && Proxy.getInvocationHandler(path) instanceof Wrapped w ? w.base : path;
    }

    /**
     * Its generic return type lets it stand as the return value of any method; it always throws.
     */
    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    private final class Wrapped implements InvocationHandler {
        final Path base;

        Wrapped(Path base) {
            this.base = base;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("getFileSystem")) return TrapFileSystem.this;
            // Proxy passes null for methods without arguments, and null is kept. Path arguments
            // are unwrapped because the real path's methods, such as resolve(Path), reject paths
            // from another provider.
            Object[] plain = args == null ? null : Arrays.stream(args).map(a -> a instanceof Path p ? unwrap(p) : a).toArray();
            try {
                Object result = method.invoke(base, plain);
                // Re-wrapping derived paths, such as those from resolve or getParent, keeps them
                // inside this file system, so their moves are still checked.
                return result instanceof Path p ? wrap(p) : result;
            } catch (InvocationTargetException e) {
                // The real exception, for example NoSuchFileException, reaches the caller instead
                // of the reflective wrapper.
                throw e.getCause();
            }
        }
    }

    @Override public FileSystemProvider provider() { return provider; }
    @Override public Path getPath(String first, String... more) { return wrap(base.getPath(first, more)); }
    @Override public boolean isOpen() { return true; }
    @Override public String getSeparator() { return no(); }
    @Override public Set<String> supportedFileAttributeViews() { return no(); }
    @Override public boolean isReadOnly() { return no(); }
    @Override public void close() { no(); }
    @Override public Iterable<Path> getRootDirectories() { return no(); }
    @Override public Iterable<FileStore> getFileStores() { return no(); }
    @Override public PathMatcher getPathMatcher(String syntax) { return no(); }
    @Override public UserPrincipalLookupService getUserPrincipalLookupService() { return no(); }
    @Override public WatchService newWatchService() { return no(); }

    private final class Provider extends FileSystemProvider {
        @Override
        public void move(Path from, Path to, CopyOption... options) throws IOException {
            // The check runs on the wrapped source before anything moves, so a trapped move
            // changes nothing on disk.
            if (failsToMove.test(from)) throw new IOException("trapped move of " + from + " to " + to);
            Files.move(unwrap(from), unwrap(to), options);
        }

        @Override
        public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
                throws IOException {
            // Entries are collected eagerly and the real stream is closed before returning, which
            // is why the returned stream's close has nothing to do.
            List<Path> entries = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(unwrap(dir))) {
                for (Path entry : stream) {
                    // The filter sees wrapped paths, and the kept entries stay wrapped, so moves
                    // of listed files are trapped too.
                    if (filter.accept(wrap(entry))) entries.add(wrap(entry));
                }
            }
            return new DirectoryStream<>() {
                @Override public Iterator<Path> iterator() { return entries.iterator(); }
                @Override public void close() { }
            };
        }

        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
                throws IOException {
            // Channels are opened on the real file, so reads and writes bypass the wrapper
            // entirely.
            return Files.newByteChannel(unwrap(path), options, attrs);
        }

        @Override public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException { Files.createDirectory(unwrap(dir), attrs); }
        @Override public void delete(Path path) throws IOException { Files.delete(unwrap(path)); }
        /**
         * Existence checks through Files, such as Files.exists, end up here.
         */
        @Override public void checkAccess(Path path, AccessMode... modes) throws IOException { base.provider().checkAccess(unwrap(path), modes); }
        @Override public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException { return Files.readAttributes(unwrap(path), type, options); }
        @Override public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) { return no(); }
        @Override public String getScheme() { return no(); }
        @Override public FileSystem newFileSystem(URI uri, Map<String, ?> env) { return no(); }
        @Override public FileSystem getFileSystem(URI uri) { return no(); }
        @Override public Path getPath(URI uri) { return no(); }
        @Override public void copy(Path from, Path to, CopyOption... options) { no(); }
        @Override public boolean isSameFile(Path a, Path b) { return no(); }
        @Override public boolean isHidden(Path path) { return no(); }
        @Override public FileStore getFileStore(Path path) { return no(); }
        @Override public Map<String, Object> readAttributes(Path path, String names, LinkOption... options) { return no(); }
        @Override public void setAttribute(Path path, String name, Object value, LinkOption... options) { no(); }
    }
}
