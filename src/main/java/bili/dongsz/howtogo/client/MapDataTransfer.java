package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.worlddata.WorldArchive;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The screen-free half of the map import/export feature: running the {@link WorldArchive} round trip
 * against the world directories, opening folders, and the small amount of formatting both
 * {@link MapDataScreen} and {@link MapImportScreen} need.
 */
public final class MapDataTransfer {
    /** Folder names under the config root: packed maps, archives to import, and automatic backups. */
    public static final String EXPORTS = "exports";
    public static final String IMPORTS = "imports";
    public static final String BACKUPS = "backups";

    /** Which folder an archive on the list was found in. */
    public enum Origin {
        /** The imports folder. */
        IMPORTS("screen.howtogo.mapdata.origin_imports"),
        /** One of this mod's own exports. */
        EXPORTS("screen.howtogo.mapdata.origin_exports"),
        /** A copy of a map about to be replaced, written by an import. */
        BACKUP("screen.howtogo.mapdata.origin_backup");

        final String translation;

        Origin(String translation) {
            this.translation = translation;
        }
    }

    /** An archive found on disk, with its manifest as read by {@link WorldArchive#peek}. */
    public static final class Candidate {
        public final Path file;
        public final long bytes;
        /** Last-modified time in epoch millis; newest archives float to the top of the list. */
        public final long modified;
        public final WorldArchive.Manifest manifest;
        /** Where the file came from: an import source, this mod's own export, or a backup. */
        public final Origin origin;

        private Candidate(Path file, long bytes, long modified, WorldArchive.Manifest manifest, Origin origin) {
            this.file = file;
            this.bytes = bytes;
            this.modified = modified;
            this.manifest = manifest;
            this.origin = origin;
        }
    }

    /**
     * The outcome of an import: what was written and the backup of the replaced map
     * ({@code null} when there was nothing to back up).
     */
    public static final class Imported {
        public final WorldArchive.Contents contents;
        public final WorldArchive.Packed backup;

        private Imported(WorldArchive.Contents contents, WorldArchive.Packed backup) {
            this.contents = contents;
            this.backup = backup;
        }
    }

    private MapDataTransfer() {}

    /** {@code true} when there is a world to export from or import into. */
    public static boolean worldLoaded() {
        return Minecraft.getInstance().level != null;
    }

    /** Where the current world's map data lives. */
    public static Path dataDirectory() {
        return WorldFiles.directory();
    }

    /** How many map JSON files the current world holds, and their size on disk. */
    public static DataStats dataStats() {
        Path directory = dataDirectory();
        int files = 0;
        long bytes = 0L;
        if (Files.isDirectory(directory)) {
            try (Stream<Path> stream = Files.walk(directory)) {
                for (Path candidate : stream.toList()) {
                    // The walk is recursive, so .json files in subfolders count too; the suffix
                    // check ignores case.
                    if (candidate.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json") && Files.isRegularFile(candidate)) {
                        files++;
                        try {
                            bytes += Files.size(candidate);
                        } catch (IOException ignored) {
                            // measured as zero rather than failing the whole readout
                        }
                    }
                }
            } catch (IOException ignored) {
                // an unreadable directory reads as empty
            }
        }
        return new DataStats(files, bytes);
    }

    public static Component humanSize(long bytes) {
        // Below 1 MiB the size is shown in KiB: 1536 bytes gives 1.5 and 512 gives 0.5, while
        // 1048576 bytes switches to 1.0 MB. Locale.ROOT keeps a dot as the decimal separator.
        if (bytes < 1024L * 1024L) {
            return Component.translatable("screen.howtogo.mapdata.size_kb", String.format(Locale.ROOT, "%.1f", bytes / 1024.0));
        }
        return Component.translatable("screen.howtogo.mapdata.size_mb", String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0)));
    }

    // ---------- folders ----------

    /** The directory packed maps are written to — and where archives are read back from. */
    public static Path exportsDirectory() {
        return WorldFiles.configRoot().resolve(EXPORTS);
    }

    public static Path importsDirectory() {
        return WorldFiles.configRoot().resolve(IMPORTS);
    }

    /** Where replaced maps are backed up. */
    public static Path backupsDirectory() {
        return WorldFiles.configRoot().resolve(BACKUPS);
    }

    // ---------- export ----------

    /**
     * Pack the current world's map into {@link #exportsDirectory()}. Stores are flushed first so the
     * JSON on disk matches the map in memory.
     *
     * @throws IOException when no world is loaded or the archive cannot be written.
     */
    public static WorldArchive.Packed exportNow() throws IOException {
        requireWorld();
        flushStores();
        // One instant is passed to both uniqueFile and export, so the file name and the archive
        // carry the same time.
        Instant now = Instant.now();
        Path source = dataDirectory();
        Path folder = exportsDirectory();
        // The exports folder may not exist before the first export.
        Files.createDirectories(folder);
        Path target = WorldArchive.uniqueFile(folder, "howtogo-" + source.getFileName(), now);
        WorldArchive.Packed packed = WorldArchive.export(source, target, WorldFiles.currentWorldKey(), now);
        HowToGo.LOGGER.info("[HowToGo] exported the map of {} ({} file(s), {} bytes) to {}",
                WorldFiles.currentWorldKey(), packed.files, packed.bytes, packed.file.getFileName());
        return packed;
    }

    // ---------- import ----------

    /** Read {@code archive}'s contents so the confirmation screen can show them before anything is touched. */
    public static WorldArchive.Contents inspect(Path archive) throws IOException {
        return WorldArchive.inspect(archive);
    }

    /**
     * Back up the current world's map into {@link #backupsDirectory()}, then import {@code archive}
     * over the live directory. Stores are flushed first and reloaded afterwards.
     */
    public static Imported importNow(Path archive) throws IOException {
        requireWorld();
        // Fail before the backup when the archive cannot be read.
        WorldArchive.inspect(archive);

        // Flushed after inspect succeeds but before the backup, so the backup holds the in-memory
        // state of the map being replaced.
        flushStores();
        String world = WorldFiles.currentWorldKey();
        Instant now = Instant.now();
        Path backups = backupsDirectory();
        Files.createDirectories(backups);
        // The backup must come before importFrom, which writes into the live directory; it can be
        // null when there was nothing to back up.
        WorldArchive.Packed backup = WorldArchive.backup(dataDirectory(), backups, world, now);
        WorldArchive.Contents contents = WorldArchive.importFrom(archive, dataDirectory(), world);

        // Reload so the stores read the imported map.
        reloadStores();
        HowToGo.LOGGER.info("[HowToGo] imported {} file(s) into {} from {}; the previous map is in {}",
                contents.files(), world, archive.getFileName(),
                backup == null ? "(nothing to back up)" : backup.file.getFileName());
        if (contents.leftover != null) {
            HowToGo.LOGGER.warn("[HowToGo] could not remove the replaced map directory {}; it no longer claims this world",
                    contents.leftover);
        }
        return new Imported(contents, backup);
    }

    // ---------- the archives on disk ----------

    /**
     * Every zip in the imports, exports and backups folders, newest first.
     * A missing folder is simply empty; this never creates anything.
     */
    public static List<Candidate> candidates() {
        List<Candidate> candidates = new ArrayList<>();
        collect(importsDirectory(), Origin.IMPORTS, candidates);
        collect(exportsDirectory(), Origin.EXPORTS, candidates);
        collect(backupsDirectory(), Origin.BACKUP, candidates);
        // List.sort is stable, so archives with the same timestamp keep the imports, exports,
        // backups order.
        candidates.sort(Comparator.comparingLong((Candidate candidate) -> candidate.modified).reversed());
        return candidates;
    }

    /** Create {@code folder} if needed and open it in the OS file manager. Failure is logged, not thrown. */
    public static void openFolder(Path folder) {
        try {
            Files.createDirectories(folder);
            OsShell.openFolder(folder);
        } catch (IOException | RuntimeException failure) {
            HowToGo.LOGGER.warn("[HowToGo] could not open {}: {}", folder, failure.toString());
        }
    }

    public static String describe(Throwable failure) {
        String message = failure == null ? null : failure.getMessage();
        // A null failure reads as "null"; a blank message falls back to the exception's toString.
        return message != null && !message.isBlank() ? message : String.valueOf(failure);
    }

    // ---------- internals ----------

    private static void flushStores() {
        RoadStore.saveNow();
        TransitLineStore.saveNow();
        PlaceDetailStore.saveNow();
    }

    /** End road editing and reload the road, rail name, transit line and place detail stores. */
    private static void reloadStores() {
        // Road editing ends before the road store reloads.
        RoadEditSession.setActive(false);
        RoadStore.reload();
        RailNameStore.reload();
        TransitLineStore.reload();
        PlaceDetailStore.reload();
    }

    private static void requireWorld() throws IOException {
        if (!worldLoaded()) {
            // Thrown as an IOException, so the callers' I/O catch also covers the no-world case.
            throw new IOException("no world is loaded; open a world before moving its map");
        }
    }

    private static void collect(Path folder, Origin origin, List<Candidate> into) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        // Lists only the folder's own entries; subfolders are not searched.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path candidate : stream) {
                if (candidate.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip") && Files.isRegularFile(candidate)) {
                    try {
                        // Size, time and manifest are read per file; an IOException skips just
                        // this file.
                        into.add(new Candidate(candidate, Files.size(candidate),
                                Files.getLastModifiedTime(candidate).toMillis(), WorldArchive.peek(candidate), origin));
                    } catch (IOException ignored) {
                        // one unreadable file should not blank the whole list
                    }
                }
            }
        } catch (IOException ignored) {
            // a folder that cannot be listed is treated as empty
        }
    }

    /** The number and total size of the current world's map JSON files. */
    public static final class DataStats {
        public final int files;
        public final long bytes;

        private DataStats(int files, long bytes) {
            this.files = files;
            this.bytes = bytes;
        }
    }
}
