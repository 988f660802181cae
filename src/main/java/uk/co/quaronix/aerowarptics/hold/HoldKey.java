package uk.co.quaronix.aerowarptics.hold;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * The name a hold is logged under: an {@link #owner} and a {@link #purpose}. The ship it holds is kept
 * beside the key, not in it.
 */
public record HoldKey(UUID owner, HoldPurpose purpose) {
    /**
     * A purpose is stored as its lowercase id. An id with no matching purpose fails decoding with
     * an error instead of producing a key with a null purpose.
     */
    private static final Codec<HoldPurpose> PURPOSE_CODEC = Codec.STRING.comapFlatMap(
            id -> {
                HoldPurpose purpose = HoldPurpose.byId(id);
                return purpose == null
                        ? DataResult.error(() -> "Unknown hold purpose " + id)
                        : DataResult.success(purpose);
            },
            HoldPurpose::id);

    /**
     * The field names "owner" and "purpose" are the stored shape; renaming either stops existing
     * data decoding.
     */
    public static final Codec<HoldKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(HoldKey::owner),
            PURPOSE_CODEC.fieldOf("purpose").forGetter(HoldKey::purpose))
            .apply(instance, HoldKey::new));
}
