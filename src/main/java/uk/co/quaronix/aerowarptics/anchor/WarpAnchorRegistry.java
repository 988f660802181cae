package uk.co.quaronix.aerowarptics.anchor;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Every warp anchor on the server, kept by the anchors' block entities while they stand.
 */
public class WarpAnchorRegistry extends MachineRegistry<WarpAnchor> {

    private static final String FILE_ID = "aerowarptics_warp_anchors";

    private WarpAnchorRegistry() {
        super("Anchors");
    }

    public static SavedData.Factory<WarpAnchorRegistry> factory() {
        return new SavedData.Factory<>(WarpAnchorRegistry::new, WarpAnchorRegistry::load, null);
    }

    /** Always the overworld's storage, so anchors of every dimension share one registry. */
    public static WarpAnchorRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    public static WarpAnchorRegistry get(ServerLevel level) {
        return get(level.getServer());
    }

    /** Replaces any record with the same id; only a new or changed record is logged and saved. */
    public void register(WarpAnchor anchor) {
        WarpAnchor previous = byId.put(anchor.id(), anchor);
        if (!anchor.equals(previous)) {
            Trace.log(Trace.ANCHOR, "{} anchor {} \"{}\" at {} in {} owner={} network={} access={} ({} registered)",
                    previous == null ? "registered" : "updated", anchor.id(), anchor.displayName(),
                    Trace.pos(anchor.pos()), anchor.dimension().location(), Trace.who(anchor.owner()),
                    anchor.network(), anchor.access(), byId.size());
            setDirty();
        }
    }

    public boolean remove(UUID id) {
        WarpAnchor removed = byId.remove(id);
        if (removed == null) return false;
        Trace.log(Trace.ANCHOR, "removed anchor {} at {} ({} left)", id, Trace.pos(removed.pos()), byId.size());
        setDirty();
        return true;
    }

    private static WarpAnchorRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        return load(new WarpAnchorRegistry(), tag, WarpAnchor::load);
    }
}
