package uk.co.quaronix.aerowarptics.gate;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import uk.co.quaronix.aerowarptics.anchor.MachineRegistry;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Every rift gate on the server. Gate block entities are not told about a detach, so a gate reads
 * its network from here.
 */
public class RiftGateRegistry extends MachineRegistry<RiftGate> {

    private static final String FILE_ID = "aerowarptics_rift_gates";

    private RiftGateRegistry() {
        super("Gates");
    }

    public static SavedData.Factory<RiftGateRegistry> factory() {
        return new SavedData.Factory<>(RiftGateRegistry::new, RiftGateRegistry::load, null);
    }

    /** Always the overworld's storage, so gates of every dimension share one registry. */
    public static RiftGateRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    public static RiftGateRegistry get(ServerLevel level) {
        return get(level.getServer());
    }

    /** Replaces any record with the same id; only a new or changed record is logged and saved. */
    public void register(RiftGate gate) {
        RiftGate previous = byId.put(gate.id(), gate);
        if (!gate.equals(previous)) {
            Trace.log(Trace.GATE, "{} gate {} \"{}\" at {} in {}: {}x{} opening ({} registered)",
                    previous == null ? "registered" : "updated", gate.id(), gate.displayName(),
                    Trace.pos(gate.controller()), gate.dimension().location(), gate.shape().width(),
                    gate.shape().height(), byId.size());
            setDirty();
        }
    }

    public boolean remove(UUID id) {
        RiftGate removed = byId.remove(id);
        if (removed == null) return false;
        Trace.log(Trace.GATE, "removed gate {} at {} ({} left)", id, Trace.pos(removed.controller()), byId.size());
        setDirty();
        return true;
    }

    private static RiftGateRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        return load(new RiftGateRegistry(), tag, RiftGate::load);
    }
}
