package uk.co.quaronix.aerowarptics.wellhead;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The params of an agitating recipe, on the wire and in the codec: the base processing params plus
 * the strain the run brings back through the rift.
 */
public class AgitatingRecipeParams extends ProcessingRecipeParams {

    /** The most strain a recipe may declare. */
    public static final double MOST_STRAIN = 4.0;

    /**
     * Decodes the base params first, then sets strain on that same object. A missing "strain" key
     * gives 1.0.
     */
    public static final MapCodec<AgitatingRecipeParams> CODEC = RecordCodecBuilder.mapCodec(
        i -> i.group(
            codec(AgitatingRecipeParams::new).forGetter(Function.identity()),
            Fields.STRAIN.forGetter(AgitatingRecipeParams::strain)
        ).apply(i, (p, strain) -> {
            p.strain = strain;
            return p;
        })
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, AgitatingRecipeParams> STREAM_CODEC = streamCodec(AgitatingRecipeParams::new);

    /**
     * Default when neither codec sets a value, matching the codec's default of 1.0.
     */
    private double strain = 1.0;

    protected final double strain() {
        return this.strain;
    }

    @Override
    protected void encode(RegistryFriendlyByteBuf buffer) {
        super.encode(buffer);
        // Written after the base params; decode must read them back in the same order.
        ByteBufCodecs.DOUBLE.encode(buffer, this.strain);
    }

    @Override
    protected void decode(RegistryFriendlyByteBuf buffer) {
        super.decode(buffer);
        this.strain = ByteBufCodecs.DOUBLE.decode(buffer);
    }

    /** The codec fields this class adds to the base params. */
    public static final class Fields {
        /**
         * Rejects values outside 0..MOST_STRAIN, such as 4.5, when a recipe is read.
         */
        public static final MapCodec<Double> STRAIN = Codec.doubleRange(0.0, MOST_STRAIN)
            .optionalFieldOf("strain", 1.0);

        private Fields() {
        }
    }
}
