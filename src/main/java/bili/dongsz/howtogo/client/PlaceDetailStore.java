/*
 * Keeps per-world place details in a static map that is loaded from and saved to a file beside the
 * current world. Every read, write and tick first calls ensureBound, which loads the file when the
 * client's level object changes, and saves and clears the map when the player leaves the world.
 * Writes change memory only and mark the store dirty; tick saves once no change has happened for
 * the autosave delay, and saveNow also runs before a world switch. orphans compares the current
 * dimension's stored records with the places that still exist.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.api.DestinationSources;
import bili.dongsz.howtogo.place.PlaceDetails;
import bili.dongsz.howtogo.place.PlaceKey;
import bili.dongsz.howtogo.place.PlaceKeys;
import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.place.PlaceStorage;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * 地点详细信息存档，按世界持久化到独立的 {@code place_details} 文件。
 * 存取键由当前维度与地点来源、id 组成。
 *
 * <p>写入采用「脏标记、防抖落盘」策略：编辑时只改内存并标脏，
 * 仅在静止约 {@value #AUTOSAVE_DELAY_MS}ms 后写盘；切换或离开世界时强制落盘，不丢最后修改。
 *
 * <p>场上已不存在的地点，其备注作为游离备注保留，交由用户决定是否删除。
 */
public final class PlaceDetailStore {
    /** 防抖延迟（毫秒）：静止这么久才落盘 */
    private static final long AUTOSAVE_DELAY_MS = 3000L;

    /** 详情存档文件名；.json 结尾，地图导出与导入才会带上它 */
    private static final String FILE_NAME = "place_details.json";

    /** 详情记录 */
    private static Map<PlaceKey, PlaceDetails> records = new LinkedHashMap<>();

    /** 当前载入所对应的世界对象 */
    private static Object boundLevel;

    /** 详情存档文件路径 */
    private static Path boundPath;

    /** 是否有未落盘的改动，供刷新防抖判断 */
    private static boolean dirty;

    /** 最近一次改动时刻（毫秒），供刷新防抖判断 */
    private static long lastMutationMillis;

    /**
     * All members are static, so the class is never instantiated.
     */
    private PlaceDetailStore() {
    }

    /**
     * 游离备注：存档里还在，场上的点已经没了。
     *
     * @param key     地点键
     * @param details 那个点的备注
     */
    public record Orphan(PlaceKey key, PlaceDetails details) {
    }

    /**
     * 结合当前维度把地点映射为存取键。
     *
     * @param place 地点
     * @return 详情键；地点为空或没有可用来源时返回 {@code null}
     */
    public static PlaceKey keyOf(final Destination place) {
        // A place without a non-blank source gets no key, so every lookup, write and remove for it
        // returns EMPTY or does nothing.
        if (place == null || place.source() == null || place.source().isBlank()) {
            return null;
        }
        // The key includes the dimension current at call time, so the same place in different
        // dimensions keeps separate records.
        return PlaceKeys.of(currentDimension(), place);
    }

    /**
     * 取某个地点的详细信息；缺失时返回共享的不可变空对象，避免调用方处处判空。
     *
     * @param place 地点
     * @return 详细信息，绝不为 {@code null}
     */
    public static PlaceDetails detailsOf(final Destination place) {
        // The key is computed first, then ensureBound makes sure records belongs to the current
        // world before the lookup.
        final PlaceKey key = keyOf(place);
        if (key == null) {
            return PlaceDetails.EMPTY;
        }
        ensureBound();
        final PlaceDetails found = records.get(key);
        return found == null ? PlaceDetails.EMPTY : found;
    }

    /**
     * 该地点当前是否被收藏。
     *
     * @param place 地点
     * @return {@code true} 当且仅当存在收藏状态的详细信息
     */
    public static boolean isFavorite(final Destination place) {
        return detailsOf(place).favorite();
    }

    /**
     * 按存取键取详情，供「我的地点」列表无需重建 Destination 即可读取详情。
     *
     * @param key 存取键；为 {@code null} 时返回空详情
     * @return 详细信息，绝不为 {@code null}
     */
    public static PlaceDetails detailsOf(final PlaceKey key) {
        if (key == null) {
            return PlaceDetails.EMPTY;
        }
        ensureBound();
        final PlaceDetails found = records.get(key);
        return found == null ? PlaceDetails.EMPTY : found;
    }

    /**
     * 取当前所在维度 id；未在世界内时返回 {@code unknown}。
     *
     * @return 维度资源路径
     */
    public static String currentDimension() {
        final ClientLevel level = Minecraft.getInstance().level;
        // This id string is the value orphans compares against key.dimension().
        return level == null ? "unknown" : level.dimension().identifier().toString();
    }

    /**
     * 写入（覆盖）地点的详细信息；内容归一化后若等同空记录则移除，以免存入空壳。
     *
     * <p>新值的 {@link PlaceDetails#updatedAt()} 由本方法统一刷新为当前时刻。
     *
     * @param place   地点
     * @param details 详细信息；{@code null} 时不做任何改动
     */
    public static void put(final Destination place, final PlaceDetails details) {
        final PlaceKey key = keyOf(place);
        // Null details or a keyless place change nothing and leave the dirty flag alone.
        if (key == null || details == null) {
            return;
        }
        ensureBound();
        // 统一刷新 updatedAt 为当前时刻
        final PlaceDetails normalized = details.normalize().withUpdatedAt(System.currentTimeMillis());
        // An empty result deletes the record instead of storing it, and marks dirty only when a
        // record was actually present.
        if (normalized.isEmpty()) {
            // 全空即视为删除，避免存入空壳
            if (records.remove(key) != null) {
                markDirty();
            }
            return;
        }
        // Map.put returns the previous value; for a new key that is null, which never equals the
        // non-null normalized value, so a first write always marks dirty.
        if (!Objects.equals(records.put(key, normalized), normalized)) {
            markDirty();
        }
    }

    /**
     * 按存取键写入详情，供「我的地点」列表在无需重建地点的情况下写回。
     *
     * <p>与 {@link #put(Destination, PlaceDetails)} 一样会刷新 {@code updatedAt}；
     * 归一化后为空时移除存档。
     *
     * @param key     存取键；为 {@code null} 表示无效，直接返回不更新
     * @param details 详细信息；{@code null} 时不做任何改动
     */
    public static void put(final PlaceKey key, final PlaceDetails details) {
        if (key == null || details == null) {
            return;
        }
        ensureBound();
        final PlaceDetails normalized = details.normalize().withUpdatedAt(System.currentTimeMillis());
        if (normalized.isEmpty()) {
            // Emptiness is handled by remove(key), which marks dirty only if a record existed.
            remove(key);
            return;
        }
        if (!Objects.equals(records.put(key, normalized), normalized)) {
            markDirty();
        }
    }

    /**
     * 移除地点的详细信息记录；无记录时为空操作。
     *
     * @param place 地点
     */
    public static void remove(final Destination place) {
        final PlaceKey key = keyOf(place);
        if (key != null) {
            remove(key);
        }
    }

    /**
     * 按存取键移除详情记录，供「我的地点」列表按行删除。
     *
     * @param key 存取键；为 {@code null} 视为无效，直接返回
     */
    public static void remove(final PlaceKey key) {
        if (key == null) {
            return;
        }
        ensureBound();
        if (records.remove(key) != null) {
            markDirty();
        }
    }

    /**
     * 切换该地点的收藏状态，其余字段保持不变。
     *
     * @param place 地点
     */
    public static void toggleFavorite(final Destination place) {
        final PlaceDetails current = detailsOf(place);
        // If the flipped details normalize to empty, put removes the record instead of storing it.
        put(place, current.withFavorite(!current.favorite()));
    }

    /**
     * 标记详情存档有未落盘的改动。
     */
    private static void markDirty() {
        // Each mutation restarts the debounce window: changes at 0 ms and 2000 ms lead to a single
        // save on the first tick at or after 5000 ms.
        dirty = true;
        lastMutationMillis = System.currentTimeMillis();
    }

    /**
     * 找出当前维度下存档仍在、但场上已不存在的地点（游离备注），按来源与 id 排序。
     *
     * @return 游离清单；无世界载入或无记录时为空列表
     */
    public static List<Orphan> orphans() {
        // Binding runs first, so a world change swaps records before they are scanned.
        ensureBound();
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null || records.isEmpty()) {
            return List.of();
        }
        final String dimension = currentDimension();
        final Set<PlaceKey> present = new LinkedHashSet<>();
        // present holds a key for every destination currently listed, each built with the current
        // dimension.
        for (final Destination destination : Destinations.all()) {
            final PlaceKey key = keyOf(destination);
            if (key != null) {
                present.add(key);
            }
        }
        final List<Orphan> result = new ArrayList<>();
        for (final Map.Entry<PlaceKey, PlaceDetails> entry : records.entrySet()) {
            final PlaceKey key = entry.getKey();
            // Records from other dimensions are skipped, because present was built only for the
            // current one.
            if (!dimension.equals(key.dimension()) || !isUnlinked(key, present)) {
                continue;
            }
            result.add(new Orphan(key, entry.getValue()));
        }
        // Sorting by source, then id, makes the order independent of map insertion order.
        result.sort(Comparator.comparing((Orphan orphan) -> orphan.key().source())
                .thenComparing(orphan -> orphan.key().id()));
        return result;
    }

    /**
     * 游离备注条数。
     *
     * @return 条数；无世界载入或无游离时为 0
     */
    public static int orphanCount() {
        // Rebuilds the whole orphan list on every call.
        return orphans().size();
    }

    /**
     * 判断某个备注对应的地点是否已经没有实体。
     *
     * <p>手动地点看道路图里是否还有对应的 POI 节点；Xaero 路点与 RoadWeaver 地点看当前地点列表；
     * 其余来源看来源是否可用。
     *
     * @param key     地点键
     * @param present 当前仍存在的地点键集合
     * @return 已不存在时为 {@code true}
     */
    private static boolean isUnlinked(final PlaceKey key, final Set<PlaceKey> present) {
        final String source = key.source();
        if (PlaceSources.isManual(source)) {
            try {
                // A manual id is trimmed and parsed as a road node number, and the present set is
                // not consulted for it.
                final RoadNode node = RoadStore.get().node(Integer.parseInt(key.id().trim()));
                return node == null || node.type() != RoadNode.Type.POI;
            } catch (final NumberFormatException notANode) {
                // An id that is not an integer can never match a node, so its record counts as
                // orphaned.
                return true;
            }
        }
        // Xaero 路点与 RoadWeaver 地点按当前地点列表判断，其余来源只看来源是否可用
        if (!PlaceSources.XAERO.equals(source) && !PlaceSources.ROADWEAVER.equals(source)) {
            // For any other source the record is unlinked only when the source is unregistered or
            // reports itself unavailable, whether or not the place is listed.
            return !sourceAvailable(source);
        }
        return !present.contains(key);
    }

    /**
     * 来源是否还在：注册表里有，且可用。
     *
     * @param sourceId 来源 id
     * @return 来源还在时为 {@code true}
     */
    private static boolean sourceAvailable(final String sourceId) {
        final DestinationSource source = DestinationSources.byId(sourceId);
        // A null from byId counts as unavailable.
        return source != null && source.isAvailable();
    }

    /**
     * 每帧调用：处理防抖落盘与载入绑定刷新。
     */
    public static void tick() {
        // Binding on every tick notices a world change or exit even when nothing else touches the
        // store.
        ensureBound();
        // lastMutationMillis moves only in markDirty, so a failed save keeps dirty set and is
        // tried again on the following ticks.
        if (dirty && System.currentTimeMillis() - lastMutationMillis >= AUTOSAVE_DELAY_MS) {
            saveNow();
        }
    }

    /**
     * 立即把当前内存记录写入文件（仅在有改动时），供世界切换 / 注销时强制落盘。
     */
    public static void saveNow() {
        // Without a bound file there is nowhere to write, so the dirty flag is kept.
        if (!dirty || boundPath == null) {
            return;
        }
        if (PlaceStorage.save(boundPath, records)) {
            // dirty is cleared only when PlaceStorage.save reports success.
            dirty = false;
            HowToGo.LOGGER.info("[HowToGo] saved {} place detail record(s) to {}",
                    records.size(), boundPath.getFileName());
        }
    }

    /**
     * 从当前世界的存档文件重新载入详情，丢弃内存中未落盘的改动。
     */
    public static void reload() {
        ensureBound();
        if (boundPath == null) {
            return;
        }
        // The loaded map replaces records outright, so edits made since the last save are lost.
        records = PlaceStorage.load(boundPath);
        dirty = false;
        HowToGo.LOGGER.info("[HowToGo] reloaded {} place detail record(s) from {}",
                records.size(), boundPath.getFileName());
    }

    /**
     * 保证记录与当前世界对应：未进入世界时清空；世界变化时先落盘旧世界再载入新世界。
     */
    private static void ensureBound() {
        final Minecraft minecraft = Minecraft.getInstance();
        final Object level = minecraft.level;
        if (level == null) {
            if (boundLevel != null) {
                // 离开世界：落盘后清空绑定，回到载入前的干净状态
                saveNow();
                // saveNow above runs while boundPath still names the old world's file; clearing
                // the path afterwards keeps the next world from reusing it.
                boundLevel = null;
                boundPath = null;
                records = new LinkedHashMap<>();
                dirty = false;
            }
            return;
        }
        // Worlds are matched by object identity, so any new ClientLevel instance triggers a
        // rebind.
        if (level == boundLevel && boundPath != null) {
            return;
        }
        if (boundLevel != null) {
            // 世界切换：先把上一个世界的改动落盘，再载入新世界
            saveNow();
        }
        // The old world was saved before these fields change, so its records go to its own file
        // and not to the new one.
        boundLevel = level;
        // The new world's path comes from WorldFiles, and the freshly loaded map replaces whatever
        // was in memory.
        boundPath = WorldFiles.worldFile(FILE_NAME);
        records = PlaceStorage.load(boundPath);
        dirty = false;
        HowToGo.LOGGER.info("[HowToGo] place details: {} record(s) from {}",
                records.size(), boundPath.getFileName());
    }
}
