/*
 * Server-wide store of warp networks, kept as saved data in the overworld's data storage so that
 * one set exists per world save. Networks are indexed by id in insertion order and by a
 * lower-cased name key. create, rename, update and remove keep both indexes in step and mark the
 * data dirty so that it is written on the next save. NetworkOrders performs its checks and then
 * calls these methods, and isMember answers membership queries through the Membership interface.
 */
package uk.co.quaronix.aerowarptics.warpnet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;

public class WarpNetworkRegistry extends SavedData implements Membership {

    private static final String FILE_ID = "aerowarptics_warp_networks";
    private static final String KEY_NETWORKS = "Networks";

    private final Map<UUID, WarpNetwork> byId = new LinkedHashMap<>();
    /**
     * Maps each name key from NetworkRules.key to an id. Each stored network's key points to its
     * own id, which keeps names unique ignoring case and spacing.
     */
    private final Map<String, UUID> byName = new HashMap<>();

    public static SavedData.Factory<WarpNetworkRegistry> factory() {
        return new SavedData.Factory<>(WarpNetworkRegistry::new, WarpNetworkRegistry::load, null);
    }

    /**
     * Always goes through the overworld, so calls from any dimension share one registry.
     */
    public static WarpNetworkRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    public static WarpNetworkRegistry get(ServerLevel level) {
        return get(level.getServer());
    }

    /**
     * Returns null if the name is invalid or its key is taken, as with "alpha" when "Alpha"
     * exists; otherwise the new network gets a random id.
     */
    @Nullable
    public WarpNetwork create(String name, UUID owner, String ownerName) {
        if (!NetworkRules.validName(name) || byName.containsKey(NetworkRules.key(name))) {
            return null;
        }
        WarpNetwork network = WarpNetwork.create(UUID.randomUUID(), name, owner, ownerName);
        byId.put(network.id(), network);
        byName.put(NetworkRules.key(name), network.id());
        setDirty();
        return network;
    }

    /**
     * Fails for an unknown id, for an invalid name, or for a key held by another network. The old
     * key is removed only if it still points to this id. For a change that keeps the key, such as
     * "Alpha" to "ALPHA", the key is removed and then put back.
     */
    public boolean rename(UUID id, String name) {
        WarpNetwork network = byId.get(id);
        if (network == null || !NetworkRules.validName(name)) {
            return false;
        }
        UUID holder = byName.get(NetworkRules.key(name));
        if (holder != null && !holder.equals(id)) {
            return false;
        }
        byName.remove(NetworkRules.key(network.name()), id);
        byId.put(id, network.withName(name));
        byName.put(NetworkRules.key(name), id);
        setDirty();
        return true;
    }

    /**
     * Returns false when the id is no longer stored, and in that case nothing is written.
     */
    public boolean update(WarpNetwork changed) {
        WarpNetwork current = byId.get(changed.id());
        if (current == null) {
            return false;
        }
        // Names change only through rename, so the stored name is kept and the name index stays valid.
        byId.put(changed.id(), changed.withName(current.name()));
        setDirty();
        return true;
    }

    public boolean remove(UUID id) {
        // The name key is removed only if it still maps to this id.
        WarpNetwork removed = byId.remove(id);
        if (removed == null) {
            return false;
        }
        byName.remove(NetworkRules.key(removed.name()), id);
        setDirty();
        return true;
    }

    @Nullable
    public WarpNetwork byId(@Nullable UUID id) {
        return id == null ? null : byId.get(id);
    }

    /**
     * The given name is cleaned and lower-cased first, so any spelling that differs only in case
     * or spacing finds the network.
     */
    @Nullable
    public WarpNetwork byName(@Nullable String name) {
        UUID id = byName.get(NetworkRules.key(name));
        return id == null ? null : byId.get(id);
    }

    /**
     * Returns a copy, so callers may keep it while the registry changes.
     */
    public Collection<WarpNetwork> all() {
        return List.copyOf(byId.values());
    }

    public String nameOf(@Nullable UUID id) {
        WarpNetwork network = byId(id);
        return network == null ? "" : network.name();
    }

    /**
     * Scans every stored network on each call.
     */
    public int countOwnedBy(UUID owner) {
        return (int) byId.values().stream().filter(network -> network.isOwnedBy(owner)).count();
    }

    /**
     * Includes networks the player owns, sorted by name with case ignored.
     */
    public List<WarpNetwork> networksOf(UUID player) {
        List<WarpNetwork> result = new ArrayList<>();
        for (WarpNetwork network : byId.values()) {
            if (network.has(player)) {
                result.add(network);
            }
        }
        result.sort(Comparator.comparing(WarpNetwork::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Returns false for a null or unknown network id.
     */
    @Override
    public boolean isMember(@Nullable UUID network, UUID player) {
        WarpNetwork found = byId(network);
        return found != null && found.has(player);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (WarpNetwork network : byId.values()) {
            list.add(network.save());
        }
        tag.put(KEY_NETWORKS, list);
        return tag;
    }

    /**
     * Rebuilds both indexes from the saved list. A record is skipped if WarpNetwork.load rejects
     * it, if it repeats an id, or if it repeats a name key already taken, so the first such record
     * wins. Any skip marks the data dirty, so the cleaned list replaces the stored one on the next
     * save.
     */
    private static WarpNetworkRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        WarpNetworkRegistry registry = new WarpNetworkRegistry();
        ListTag list = tag.getList(KEY_NETWORKS, Tag.TAG_COMPOUND);
        int skipped = 0;
        for (int i = 0; i < list.size(); i++) {
            WarpNetwork network = WarpNetwork.load(list.getCompound(i));
            if (network == null || registry.byId.containsKey(network.id())
                    || registry.byName.containsKey(NetworkRules.key(network.name()))) {
                skipped++;
                continue;
            }
            registry.byId.put(network.id(), network);
            registry.byName.put(NetworkRules.key(network.name()), network.id());
        }
        if (skipped > 0) {
            AeroWarptics.LOGGER.warn("Dropped {} unreadable or duplicate network record(s)", skipped);
            registry.setDirty();
        }
        return registry;
    }
}
