// Stand-in for Minecraft: codecs for UUIDs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

public final class UUIDUtil {
    /**
     * Encodes as a string here, while Minecraft's CODEC uses an array of four ints.
     */
    public static final Codec<UUID> CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a UUID: " + text);
        }
    }, UUID::toString);

    private UUIDUtil() {
    }
}
