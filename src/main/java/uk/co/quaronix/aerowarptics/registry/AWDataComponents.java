package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.GlobalPos;
import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.minecraft.core.component.DataComponentType;

import io.netty.buffer.ByteBuf;

import uk.co.quaronix.aerowarptics.beacon.RiftBeaconBinding;

/**
 * The data the mod keeps on item stacks, each saved with the stack and sent to clients.
 */
public final class AWDataComponents {
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents("aerowarptics");

    private static final StreamCodec<ByteBuf, UUID> UUID_STREAM = StreamCodec.of(
            (buf, id) -> {
                buf.writeLong(id.getMostSignificantBits());
                buf.writeLong(id.getLeastSignificantBits());
            },
            buf -> new UUID(buf.readLong(), buf.readLong()));

    /** The bond a Rift Bond item is tuned to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> BOND = COMPONENTS.registerComponentType("bond",
            b -> b.persistent(UUIDUtil.CODEC).networkSynchronized(UUID_STREAM));

    /** Ticks an unset stormglass has steeped under a raging storm. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> STORMGLASS_PROGRESS =
            COMPONENTS.registerComponentType("stormglass_progress",
                    b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** The ship a Ship's Compass is bound to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RiftBeaconBinding>> SHIP_COMPASS =
            COMPONENTS.registerComponentType("ship_compass",
                    b -> b.persistent(RiftBeaconBinding.CODEC).networkSynchronized(RiftBeaconBinding.STREAM_CODEC));

    /** Where the bound ship was last seen, for the compass needle. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> SHIP_COMPASS_TARGET =
            COMPONENTS.registerComponentType("ship_compass_target",
                    b -> b.persistent(GlobalPos.CODEC).networkSynchronized(GlobalPos.STREAM_CODEC));

    /** The drive an emergency button is bound to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RiftBeaconBinding>> EMERGENCY_BINDING =
            COMPONENTS.registerComponentType("emergency_binding",
                    b -> b.persistent(RiftBeaconBinding.CODEC).networkSynchronized(RiftBeaconBinding.STREAM_CODEC));

    /** The ship a rift beacon summons. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RiftBeaconBinding>> RIFT_BEACON =
            COMPONENTS.registerComponentType("rift_beacon",
                    b -> b.persistent(RiftBeaconBinding.CODEC).networkSynchronized(RiftBeaconBinding.STREAM_CODEC));

    private AWDataComponents() {
    }

    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
    }
}
