package uk.co.quaronix.aerowarptics.warpnet;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * A warp network as a filter can name it: the id a button narrows by, and the name it answers to.
 */
public record NetworkOption(UUID id, String name) {

    /** The longest name sent; longer names are cut. */
    private static final int NAME_LENGTH = 32;

    /**
     * Each option is written as its id followed by its name.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkOption> STREAM_CODEC =
        StreamCodec.of((buf, option) -> writeOption(buf, option), buf -> readOption(buf));

    /** A null name becomes empty. */
    public NetworkOption {
        // A null name becomes empty so the write below never meets a null.
        name = name == null ? "" : name;
    }

    private static NetworkOption readOption(RegistryFriendlyByteBuf buf) {
        return new NetworkOption(buf.readUUID(), buf.readUtf(NAME_LENGTH));
    }

    private static void writeOption(RegistryFriendlyByteBuf buf, NetworkOption option) {
        buf.writeUUID(option.id);
        // Names are cut to 32 because writeUtf rejects longer strings. readOption reads with the
        // same limit.
        buf.writeUtf(option.name.length() > NAME_LENGTH
            ? option.name.substring(0, NAME_LENGTH) : option.name, NAME_LENGTH);
    }
}
