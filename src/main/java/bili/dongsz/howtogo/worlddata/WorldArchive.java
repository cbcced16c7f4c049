package bili.dongsz.howtogo.worlddata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs and unpacks a world's map-data folder as a zip file.
 *
 * <p><strong>Trust boundary.</strong> An archive is data an outsider might hand you, so reading one follows
 * hard rules of its own:</p>
 *
 * <ul>
 *   <li>Only {@code .json} files with plain, safe names are accepted, after stripping the directory all
 *       entries have in common.</li>
 *   <li>Names are checked as text, exactly as they appear in the archive.</li>
 *   <li>Entry names that could leave the archive root are ignored, and every extracted file is checked to
 *       land inside the staging directory.</li>
 *   <li>An entry that is not a valid JSON object or array is not imported.</li>
 * </ul>
 *
 * <p>An import replaces the data directory as a whole. The archive is extracted to a staging directory first,
 * the old directory is moved aside, and the new one is moved in. If that move fails the old data is put back.</p>
 */
public final class WorldArchive {

    /** The manifest entry's name. */
    public static final String MANIFEST_NAME = "howtogo-export.json";

    /** The marker file written into an imported data directory, holding the world key. */
    public static final String WORLD_MARKER = ".world";

    /** How many data files one archive may hold. */
    public static final int MAX_FILES = 512;
    /** The largest a file is allowed out of the archive, as uncompressed bytes. */
    public static final long MAX_FILE_BYTES = 32L * 1024 * 1024;
    /** The largest total of uncompressed bytes an archive may hold, counted as the data is read. */
    public static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;
    
    /** The most bytes of a manifest that are read before it is given up on. */
    private static final long MAX_MANIFEST_BYTES = 64L * 1024;

    /** What a name is allowed to look like. No spaces, no separators. */
    private static final String SAFE_FILE_NAME = "[A-Za-z0-9._-]+";

    /** 
	 * Stamps name the file, so they have to be usable in one. Local wall-clock time, not UTC.
	 */
	private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);
	
	/**
	 * The kind every manifest is written with; readManifest takes no manifest of another kind, so a
	 * change here would leave exported archives no longer recognised.
	 */
	private static final String KIND = "howtogo-map";
	
	/** Names Windows will not let a file be saved under, whatever the extension. */
	private static final List<String> RESERVED_NAMES = List.of(
			"con", "prn", "aux", "nul", 
			"com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9", 
			"lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");
	
	/**
	 * Written with the zone offset, so the manifest time is readable without knowing the
	 * exporter's zone.
	 */
	private static final DateTimeFormatter MANIFEST_STAMP = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
	/**
	 * HTML escaping is off so characters like < and & in world keys stay as written.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Written into every manifest and read back as Manifest.format.
	 */
	public static final int FORMAT_VERSION = 1;

    private WorldArchive() {
    }

    // ------------------------------------------------------------------
    // Writing
    // ------------------------------------------------------------------

    /**
     * What {@link #export} produced.
     */
    public static final class Packed {
        public final Path file;
        public final int files;
        /**
         * Bytes of data files copied, excluding the manifest.
         */
        public final long bytes;

        private Packed(Path file, int files, long bytes) {
            this.file = file;
            this.files = files;
            this.bytes = bytes;
        }
    }
    
    /**
     * What an archive's manifest says about it. {@link Contents} carries one of these.
     */
    public static final class Manifest {
    	public final int format;
    	public final String world;
    	public final String exportedAt;
    	
    	private Manifest(int format, String world, String exportedAt) {
    		this.format = format;
    		this.world = world;
    		this.exportedAt = exportedAt;
    	}
    }

    /**
     * Zips the data folder of {@code worldDirectory} to {@code archive}, writing a manifest alongside.
     *
     * <p>The archive is built at a temporary name next to {@code archive} and moved over it only when it is
     * complete, so a write that fails part-way does not end as a truncated zip under the name of a good one.</p>
     *
     * @param worldDirectory the data folder in the game directory
     * @param archive        where to write the zip
     * @param world          world key, recorded in the manifest
     * @param now            the creation time for the manifest
     */
    public static Packed export(Path worldDirectory, Path archive, String world, Instant now) throws IOException {
        Objects.requireNonNull(worldDirectory, "worldDirectory");
        Objects.requireNonNull(archive, "archive");
        if (world == null || world.isBlank()) {
            throw new IllegalArgumentException("a world key is needed for the manifest");
        }

        Path target = archive.toAbsolutePath();
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("the archive has no directory to be written in: " + archive);
        }
        Files.createDirectories(parent);

        // Collect first, so the manifest can list what is actually in the zip rather than what was there to
        // look at. They are not allowed to differ.
        Map<String, Path> data = new TreeMap<>();
        // TreeMap keeps the zip entries and the manifest's file list in the same sorted order on
        // every export.
        for (Path file : packageableFiles(worldDirectory)) {
            data.put(relativeName(worldDirectory, file), file);
        }
        
        ManifestDto dto = new ManifestDto();
        dto.kind = KIND;
        dto.format = FORMAT_VERSION;
        dto.world = world;
        dto.exportedAt = MANIFEST_STAMP.format(now.atZone(ZoneId.systemDefault()));
        dto.files = new ArrayList<>(data.keySet());
        
        // The temporary file sits beside the target so the final move stays on one filesystem.
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        long written = 0;
        try {
            try (OutputStream raw = Files.newOutputStream(partial);
                 ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(raw), StandardCharsets.UTF_8)) {

                zip.putNextEntry(new ZipEntry(MANIFEST_NAME));
                zip.write(GSON.toJson(dto).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();

                for (Map.Entry<String, Path> entry : data.entrySet()) {
                    // A file an import would refuse has no business in the export.
                    long size = Files.size(entry.getValue());
                    if (size > MAX_FILE_BYTES) {
                        throw new IOException("the data file " + entry.getKey()
                                + " is larger than " + MAX_FILE_BYTES + " bytes and could not be imported again");
                    }
                    // This check uses the size on disk before copying, while written adds up what
                    // was actually copied.
                    if (written + size > MAX_TOTAL_BYTES) {
                        throw new IOException("this map is larger than the " + MAX_TOTAL_BYTES
                                + " bytes an import accepts; it would not be usable as an archive");
                    }
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    written += Files.copy(entry.getValue(), zip);
                    zip.closeEntry();
                }
            }
            moveReplacing(partial, target);
            return new Packed(target, data.size(), written);
        } catch (IOException | RuntimeException failure) {
            // The temporary file is removed on every failure, including one in moveReplacing, and
            // the original exception is rethrown with its type unchanged.
            deleteQuietly(partial);
            throw failure;
        }
    }

    /**
     * Zips the data folder of {@code worldDirectory} under {@code backupDirectory}, with a timestamped name.
     *
     * @return the written zip, or {@code null} if {@code worldDirectory} is not a directory
     */
    public static Packed backup(Path worldDirectory, Path backupDirectory, String world, Instant now) throws IOException {
        if (worldDirectory == null || !Files.isDirectory(worldDirectory)) {
            return null;
        }
        Files.createDirectories(backupDirectory);
        
        String base = sanitizeForFileName(worldDirectory.getFileName().toString()) + "-backup";
        Path file = uniqueFile(backupDirectory, base, now);
        return export(worldDirectory, file, world, now);
    }
    
    /** A zip name in {@code directory} based on {@code prefix} and the time, numbered until it is unused. */
    public static Path uniqueFile(Path directory, String prefix, Instant now) {
        String stamp = FILE_STAMP.format(now.atZone(ZoneId.systemDefault()));
        String base = sanitizeForFileName(prefix);
        Path file = directory.resolve(base + "-" + stamp + ".zip");
        // The plain name is tried first, then -2 to -99. The stamp only has one-second resolution,
        // so backups made in the same second need the counter.
        for (int counter = 2; Files.exists(file) && counter < 100; counter++) {
            file = directory.resolve(base + "-" + stamp + "-" + counter + ".zip");
        }
        return file;
    }

    
    // ------------------------------------------------------------------
    // Reading
    // ------------------------------------------------------------------
                                              
    /** Reads only the manifest, or {@code null} if there isn't a readable one. Does not touch the data files. */
    public static Manifest peek(Path archive) {
        // Any failure, including a non-zip file, ends as null rather than an exception.
        try (ZipFile zip = open(archive)) {
            ZipEntry manifest = findManifest(zip);
            if (manifest == null) {
                return null;
            }
            ManifestDto dto = readManifest(zip, manifest);
            return dto == null ? null : new Manifest(dto.format, dto.world, dto.exportedAt);
        } catch (IOException | RuntimeException malformed) {
            // Not openable, not a zip, ends mid-entry: it could not have told us anything worth having.
            return null;
        }
    }
    
    /**
     * Looks at an archive and works out what it would install, without writing anything.
     *
     * <p>{@link #importFrom} installs exactly the list this returns.</p>
     */
    public static Contents inspect(Path archive) throws IOException {
        Path absolute = archive.toAbsolutePath();
        if (!Files.isRegularFile(absolute)) {
            throw new IOException("no such archive: " + archive);
        }
        try (ZipFile zip = open(absolute)) {
        	List<RawEntry> raw = new ArrayList<>();
        	Manifest manifest = null;
        	int ignored = 0;
        	boolean manifestAtRoot = false;
        	
        	Enumeration<? extends ZipEntry> all = zip.entries();
    		while (all.hasMoreElements()) {
    			ZipEntry entry = all.nextElement();
    			if (entry.isDirectory()) {
    				continue;
    			}
    			String entryName = entry.getName();
    			if (!isTraversalFree(entryName)) {
    				ignored++;
    				continue;
    			}
    			String baseName = baseName(entryName);
    			if (MANIFEST_NAME.equals(baseName)) {
    				ManifestDto dto = readManifest(zip, entry);
                    // Only the first manifest that reads correctly is used; later ones are still
                    // passed over rather than counted as ignored.
                    if (dto != null && manifest == null) {
                        manifest = new Manifest(dto.format, dto.world, dto.exportedAt);
                    }
                    manifestAtRoot |= entryName.equals(MANIFEST_NAME);
                    continue;
    			}
    			if (!baseName.toLowerCase(Locale.ROOT).endsWith(".json")) {
    				ignored++;
                    continue;
    			}
    			// getSize is -1 when the archive does not declare a size, which lets the entry
    			// through here; itemFromZip then measures the real size by reading it.
    			if (entry.getSize() > MAX_FILE_BYTES) {
    				ignored++;
                    continue;
    			}
    			raw.add(new RawEntry(entryName, baseName));
    		}
    		
    		// Root-level entries do not narrow the common prefix. For a.json, maps/b.json and
    		// maps/c.json the prefix is maps: the two nested names are stripped and a.json stays
    		// as it is. An export of ours has its manifest at the root, and its names stay whole.
    		String common = manifestAtRoot ? "" : commonParent(raw);
    		Map<String, Item> items = new LinkedHashMap<>();
    		long total = 0;
    		
    		for (RawEntry candidate : raw) {
    			String stripped = strip(candidate.entry, common);
    			String name = plainDataFileName(stripped);
                // When two entries strip to the same name, the first one in archive order is kept
                // and the rest are counted as ignored.
                if (name == null || items.containsKey(name)) {
                    ignored++;
                    continue;
                }
    			// Once 512 names are taken, every later candidate is counted as ignored, not
    			// imported.
    			if (items.size() >= MAX_FILES) {
                    ignored++;
                    continue;
                }
    			Item item = itemFromZip(zip, candidate.entry, name);
                if (item == null) {
                    ignored++;
                    continue;
                }
                // Going over the total fails the whole import rather than skipping the entry,
                // because a partial map would replace a whole one. Two files of exactly 32 MiB
                // total 67,108,864 bytes, which is still allowed.
                if (total + item.bytes > MAX_TOTAL_BYTES) {
                    throw new IOException("this archive unpacks to more than " + MAX_TOTAL_BYTES
                            + " bytes, which is far larger than a map; refusing to import it");
                }
                total += item.bytes;
                items.put(name, item);
    		}
    		
    		// Refuses an archive that has neither a manifest nor any data file it would accept.
    		if (items.isEmpty() && manifest == null) {
                throw new IOException("this zip contains no HowToGo map data (no readable .json files); "
                        + "importing it would replace the current map with nothing");
            }
    		List<Item> sorted = new ArrayList<>(items.values());
    		sorted.sort(Comparator.comparing(item -> item.name));
    		return new Contents(absolute, List.copyOf(sorted), manifest, ignored, total);
        }
    }
    
    /**
     * The bytes that will be installed under this data name, judged by reading them.
     *
     * <p>Returns {@code null} when the entry is missing, larger than {@link #MAX_FILE_BYTES} when read, unreadable,
     * or not a JSON object or array, so a broken or foreign file is turned away before anything is replaced.</p>
     */
    private static Item itemFromZip(ZipFile zip, String entryName, String name) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(zip.getInputStream(entry))) {
            byte[] bytes = readAtMost(in, MAX_FILE_BYTES);
            if (bytes == null) {
                return null;
            }
            JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            // A top-level scalar such as 42 or "text" parses but is not map data.
            if (!(parsed.isJsonObject() || parsed.isJsonArray())) {
                return null;
            }
            // The length is what was actually read, not what the entry header declares.
            return new Item(name, entryName, bytes.length);
        } catch (IOException | RuntimeException notJson) {
            return null;
        }
    }
    
    
    /**
     * Replaces the data folder of {@code worldDirectory} with the archive's contents.
     *
     * <p>The new data is extracted into a sibling directory first and then the directory is moved, so the game's
     * data changes from the old directory to the new one in a directory move. Nothing is deleted before the
     * move succeeds, and the old directory is put back if it fails.</p>
     *
     * @param world the world key this data now belongs to, written as {@code .world}
     */
    public static Contents importFrom(Path archive, Path worldDirectory, String world) throws IOException {
        Objects.requireNonNull(worldDirectory, "worldDirectory");
        if (world == null || world.isBlank()) {
            throw new IllegalArgumentException("a world key is needed to import into a world");
        }

        Contents contents = inspect(archive);

        Path target = worldDirectory.toAbsolutePath();
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("the data directory has no parent: " + worldDirectory);
        }
        Files.createDirectories(parent);

        // Extract beside the data, so the swap is one move and never crosses a filesystem.
        Path staging = Files.createTempDirectory(parent, ".howtogo-import-");
        boolean installed = false;
        Path replaced = null;
        try {
            try (ZipFile zip = open(contents.archive)) {
                extract(zip, contents, staging);
            }
            // The marker is written after extraction, and plainDataFileName refuses names starting
            // with a dot, so no archive entry can supply or overwrite .world.
            Files.writeString(staging.resolve(WORLD_MARKER), world, StandardCharsets.UTF_8);

            // NOFOLLOW_LINKS: a link at the target counts as existing and is itself moved aside.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                replaced = uniqueReplacedName(target);
                // Moving the old one away first is what makes the next move a rename rather than a copy.
                moveDirectory(target, replaced);
            }
            // From here the old data lives only under the replaced name, so any failure to install
            // must move it back before the exception leaves.
            try {
                moveDirectory(staging, target);
            } catch (IOException couldNotInstall) {
                if (replaced != null) {
                    try {
                        moveDirectory(replaced, target);
                    } catch (IOException couldNotRestore) {
                        couldNotInstall.addSuppressed(couldNotRestore);
                    }
                }
                throw couldNotInstall;
            }
            // Set only once the new directory is at target; from then on the finally block must
            // not delete anything, since staging no longer exists as a separate copy.
            installed = true;

            if (replaced != null) {
                // The marker is deleted first: from here the old directory is extra, and only needs to not be seen.
                deleteQuietly(replaced.resolve(WORLD_MARKER));
                try {
                    deleteTree(replaced);
                } catch (IOException couldNotDelete) {
                    // The data is already in place; a directory we could not empty is not worth unwinding.
                    // It is left behind and reported to the caller rather than pretended not to exist.
                    contents.leftover = replaced;
                }
            }
            return contents;
        } finally {
            if (!installed) {
                try {
                    deleteTree(staging);
                } catch (IOException ignored) {
                    // Nothing was installed; a directory we could not remove is debris, not data.
                }
            }
        }
    }
    
    private static void extract(ZipFile zip, Contents contents, Path staging) throws IOException {
        long total = 0;
        for (Item item : contents.items) {
            ZipEntry entry = zip.getEntry(item.entry);
            if (entry == null || entry.isDirectory()) {
                // The archive changed between inspection and extraction. Refuse it.
                throw new IOException("the archive changed while it was being imported: " + item.entry);
            }
            // staging comes from createTempDirectory under an absolute parent, so it is absolute
            // and startsWith compares like with like after normalize.
            Path target = staging.resolve(item.name).normalize();
            if (!target.startsWith(staging)) {
                // inspect() should exclude this already, but an extraction that trusted it alone is one regression away from it not.
                throw new IOException("refusing an entry that would leave the data directory: " + item.entry);
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = new BufferedInputStream(zip.getInputStream(entry));
            		OutputStream out = Files.newOutputStream(target)) {
            	// Sizes are counted again here rather than taken from inspect, because the bytes
            	// read now are the ones that land on disk.
            	long written = copyAtMost(in, out, MAX_FILE_BYTES);
                if (written < 0) {
                    throw new IOException("an entry grew beyond the size it declared: " + item.entry);
                }
                total += written;
                if (total > MAX_TOTAL_BYTES) {
                    throw new IOException("the archive unpacks to more than " + MAX_TOTAL_BYTES + " bytes; refusing to import it");
                }
            }
        }
    }
    
    // ------------------------------------------------------------------
    // Result types
    // ------------------------------------------------------------------
    
    /** One entry the import will install. */
    public static final class Item {
        /** The name under the data directory in the game. */
        public final String name;
        /** The name inside the archive it came from. */
        public final String entry;
        /** As uncompressed bytes, judged by reading it. */
        public final long bytes;

        private Item(String name, String entry, long bytes) {
            this.name = name;
            this.entry = entry;
            this.bytes = bytes;
        }
    }
    
    /** What {@link #inspect} found in an archive, and what {@link #importFrom} then installed. */
    public static final class Contents {
        /**
         * Absolute, so importFrom reopens the same file that was inspected.
         */
        public final Path archive;
        public final List<Item> items;
        public final Manifest manifest;
        /** Candidate entries that were passed over rather than imported. */
        public final int ignored;
        /**
         * The total measured while reading the items, not what the headers declare.
         */
        public final long bytes;

        /** Set when the previous data folder could not be fully deleted after a successful import. */
        public Path leftover;

        private Contents(Path archive, List<Item> items, Manifest manifest, int ignored, long bytes) {
            this.archive = archive;
            this.items = items;
            this.manifest = manifest;
            this.ignored = ignored;
            this.bytes = bytes;
        }

        public int files() {
            return items.size();
        }

    }
    
    private static final class ManifestDto {
        String kind;
        int format;
        String world;
        String exportedAt;
        List<String> files;
    }
    
    private static final class RawEntry {
        final String entry;
        final String base;

        RawEntry(String entry, String base) {
            this.entry = entry;
            this.base = base;
        }
    }
    
    // ------------------------------------------------------------------
    // The rules
    // ------------------------------------------------------------------
    
    /** The directory every entry has in common, so a zip made by right-clicking a folder still imports. */
    private static String commonParent(List<RawEntry> entries) {
        List<String> common = null;
        for (RawEntry entry : entries) {
            String[] parts = entry.entry.split("/");
            if (parts.length < 2) {
                continue; // At the root already; it has no parent to agree about.
            }
            List<String> parent = new ArrayList<>();
            for (int i = 0; i + 1 < parts.length; i++) {
                parent.add(parts[i]);
            }
            if (common == null) {
                common = parent;
                continue;
            }
            int shared = 0;
            while (shared < common.size() && shared < parent.size() && common.get(shared).equals(parent.get(shared))) {
                shared++;
            }
            common = common.subList(0, shared);
        }
        return common == null ? "" : String.join("/", common);
    }

    private static String strip(String entry, String prefix) {
        if (prefix.isEmpty()) {
            return entry;
        }
        return entry.startsWith(prefix + "/") ? entry.substring(prefix.length() + 1) : entry;
    }

    
    /**
     * The name {@code stripped} is imported under in the data directory, or {@code null} if it cannot be imported.
     *
     * <p>Checked as text, never compared against the filesystem.</p>
     */
    private static String plainDataFileName(String stripped) {
        // Names over 160 characters are refused.
        if (stripped == null || stripped.isEmpty() || stripped.length() > 160) {
            return null;
        }
        if (stripped.indexOf('\\') >= 0) {
            return null;
        }
        // A name in a subfolder, as an export writes it, is taken when every part is a plain name.
        if (!stripped.matches(SAFE_FILE_NAME + "(/" + SAFE_FILE_NAME + ")*") || stripped.contains("/.")) {
            return null;
        }
        String lower = stripped.toLowerCase(Locale.ROOT);
        // Case-insensitive on .json, but the name keeps its original case.
        if (lower.startsWith(".") || !lower.endsWith(".json")) {
            return null;
        }
        if (MANIFEST_NAME.equals(stripped) || isReservedName(lower)) {
            return null;
        }
        return stripped;
    }
    
    
    /** Whether the part of {@code lower} before its first dot is a reserved Windows device name. */
    private static boolean isReservedName(String lower) {
        int dot = lower.indexOf('.');
        // For con.json the stem is con; for com1.backup.json it is com1. Both are refused.
        String stem = dot < 0 ? lower : lower.substring(0, dot);
        return RESERVED_NAMES.contains(stem);
    }
    
    
    /**
     * Whether an entry name is a plain relative path that cannot address a file outside the archive root.
     *
     * <p>Written against the string the archive holds, because that is the thing an attacker controls.</p>
     */
    private static boolean isTraversalFree(String entry) {
        if (entry == null || entry.isEmpty() || entry.length() > 512) {
            return false;
        }
        // A backslash is refused anywhere in the name, so a Windows-style path cannot pass for a
        // plain name.
        if (entry.startsWith("/") || entry.startsWith("\\") || entry.indexOf('\\') >= 0) {
            return false;
        }
        // A colon covers drive prefixes such as C: and Windows stream syntax.
        if (entry.indexOf(':') >= 0) {
            return false;
        }
        for (String part : entry.split("/")) {
            // An empty part rejects a//b and trailing slashes as well as leading ones.
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        return true;
    }
    
    private static String baseName(String entry) {
        int slash = entry.lastIndexOf('/');
        return slash < 0 ? entry : entry.substring(slash + 1);
    }
    
    private static void deleteTree(Path root) throws IOException {
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(root);
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order places every child before its parent, so each directory is already
            // empty when it is deleted. Files.walk does not follow links, so a link is removed,
            // not what it points to.
            List<Path> all = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path path : all) {
                Files.deleteIfExists(path);
            }
        }
    }
    
    /** The regular files anywhere under {@code directory} whose relative names belong in an export. */
    private static List<Path> packageableFiles(Path directory) throws IOException {
        if (directory == null || !Files.isDirectory(directory)) {
            return List.of();
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(directory)) {
            for (Path path : walk.sorted().toList()) {
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                String relative = relativeName(directory, path);
                if (packageableName(relative)) {
                    files.add(path);
                }
            }
        }
        return files;
    }

    /**
     * Whether a relative name belongs in an export. Every component has to be a plain name - no hidden files,
     * no reserved marker - and the last has to be a data file.
     */
    private static boolean packageableName(String relative) {
        String[] parts = relative.split("/");
        if (parts.length == 0) {
            return false;
        }
        for (String part : parts) {
            // A leading dot excludes .world and other hidden files; paths in subdirectories are
            // allowed as long as every part is a plain name.
            if (part.isEmpty() || part.startsWith(".") || !part.matches(SAFE_FILE_NAME)) {
                return false;
            }
        }
        String name = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        return name.endsWith(".json") && !name.equals(MANIFEST_NAME);
    }

    private static String relativeName(Path directory, Path file) {
        // Separators become forward slashes so names match zip entry syntax on every platform.
        return directory.relativize(file).toString().replace('\\', '/');
    }

    private static String sanitizeForFileName(String raw) {
        // "My World!" becomes "My_World_". A name made only of underscores or blanks falls back to
        // "howtogo", and anything longer is cut to 80 characters.
        String safe = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isBlank() || safe.matches("_+")) {
            return "howtogo";
        }
        return safe.length() > 80 ? safe.substring(0, 80) : safe;
    }

    /** Where the old directory is set aside to while the new one is moved in. */
    private static Path uniqueReplacedName(Path target) {
        // Gives a name such as data.replaced-yyyyMMdd-HHmmss beside the target, so the move aside
        // is also a same-filesystem rename.
        String base = target.getFileName() + ".replaced-"
                + FILE_STAMP.format(Instant.now().atZone(ZoneId.systemDefault()));
        Path candidate = target.resolveSibling(base);
        int counter = 2;
        while (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS) && counter < 100) {
            candidate = target.resolveSibling(base + "-" + counter);
            counter++;
        }
        return candidate;
    }

    // ------------------------------------------------------------------
    // ZIP helpers
    // ------------------------------------------------------------------
    
    private static ZipFile open(Path archive) throws IOException {
        // Entry names are decoded as UTF-8, the same charset export writes them in.
        return new ZipFile(archive.toFile(), StandardCharsets.UTF_8);
    }
    
    private static ZipEntry findManifest(ZipFile zip) {
        Enumeration<? extends ZipEntry> all = zip.entries();
        while (all.hasMoreElements()) {
            ZipEntry entry = all.nextElement();
            if (!entry.isDirectory() && MANIFEST_NAME.equals(baseName(entry.getName()))) {
                return entry;
            }
        }
        return null;
    }
    
    private static ManifestDto readManifest(ZipFile zip, ZipEntry entry) {
        try (InputStream in = new BufferedInputStream(zip.getInputStream(entry))) {
            byte[] bytes = readAtMost(in, MAX_MANIFEST_BYTES);
            if (bytes == null) {
                return null;
            }
            JsonElement root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject object = root.getAsJsonObject();
            // The kind has to match KIND; a JSON object from anything else is not taken as a
            // manifest.
            if (!object.has("kind") || !object.get("kind").isJsonPrimitive()
            		|| !KIND.equals(object.get("kind").getAsString())) {
                return null;
            }
            ManifestDto dto = new ManifestDto();
            dto.kind = KIND;
            // format is 0 when it is absent. A value that is not a number throws, and the catch
            // below turns that into null.
            dto.format = object.has("format") && object.get("format").isJsonPrimitive()
                    ? object.get("format").getAsInt() : 0;
            dto.world = stringOrNull(object, "world");
            dto.exportedAt = stringOrNull(object, "exportedAt");
            return dto;
        } catch (IOException | RuntimeException unreadable) {
            // Malformed JSON, or not JSON at all.
            return null;
        }
    }

    private static String stringOrNull(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return null;
        }
        return object.get(key).getAsString();
    }
    
    /** The entry's bytes, or {@code null} if it is larger than {@code cap} - and not the part of it that was read. */
    private static byte[] readAtMost(InputStream in, long cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            total += read;
            // The limit is checked before the bytes are buffered. With a 65,536-byte cap, a
            // 65,537-byte manifest returns null and holds no more than one buffer beyond the cap.
            if (total > cap) {
                return null;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
    
    /** Copies at most {@code cap} bytes and reports how many were written, or {@code -1} if there were more. */
    private static long copyAtMost(InputStream in, OutputStream out, long cap) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            total += read;
            // Returns as soon as the cap is passed, so the caller sees -1 and the output may
            // already contain up to cap bytes.
            if (total > cap) {
                return -1;
            }
            out.write(buffer, 0, read);
        }
        return total;
    }
    
    /**
     * Moves {@code from} over {@code to}, atomically where the filesystem allows it.
     */
    private static void moveReplacing(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // Without atomic support the move still completes, but it is no longer one step.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    /** Moves {@code from} to {@code to}, which must not exist, atomically where the filesystem allows it. */
    private static void moveDirectory(Path from, Path to) throws IOException {
        try {
            // Without REPLACE_EXISTING the move fails if to already exists, so an existing
            // directory is never overwritten.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            Files.move(from, to);
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best-effort cleanup; a stray file is not worth an exception.
        }
    }
    
}
