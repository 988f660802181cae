/*
 * Extends the processing-recipe params with a drive tier. In data files the tier comes from an
 * optional "drive_tier" field that defaults to singularity. Over the network it travels as a
 * var-int index after the inherited fields, so encode and decode must keep the same order.
 */
package uk.co.quaronix.aerowarptics.collapse;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;

/**
 * Params for {@link CollapseRecipe}, adding one field: the drive tier the recipe
 * answers to (default singularity).
 */
public class CollapseRecipeParams extends ProcessingRecipeParams
{
	public static final class Fields
	{
		public static final MapCodec<RiftDriveTier> DRIVE_TIER =
				RiftDriveTier.CODEC.optionalFieldOf("drive_tier", RiftDriveTier.SINGULARITY);

		private Fields()
		{
		}
	}

	/**
	 * The base params are decoded first. The lambda then sets the tier on that same instance.
	 * Function.identity() lets encoding read the base fields straight from the params object.
	 */
	public static final MapCodec<CollapseRecipeParams> CODEC = RecordCodecBuilder.mapCodec(instance ->
			instance.group(
					codec(CollapseRecipeParams::new).forGetter(Function.identity()),
					Fields.DRIVE_TIER.forGetter(CollapseRecipeParams::driveTier)
			).apply(instance, (params, tier) ->
			{
				params.driveTier = tier;
				return params;
			}));
	public static final StreamCodec<RegistryFriendlyByteBuf, CollapseRecipeParams> STREAM_CODEC =
			streamCodec(CollapseRecipeParams::new);

	private RiftDriveTier driveTier = RiftDriveTier.SINGULARITY;

	protected final RiftDriveTier driveTier()
	{
		return driveTier;
	}

	@Override
	protected void encode(RegistryFriendlyByteBuf buffer)
	{
		super.encode(buffer);
		// The tier is written after the base fields, so decode reads it in that same position.
		ByteBufCodecs.VAR_INT.encode(buffer, driveTier.index());
	}

	@Override
	protected void decode(RegistryFriendlyByteBuf buffer)
	{
		super.decode(buffer);
		// byIndex must stay the inverse of index() used in encode.
		driveTier = RiftDriveTier.byIndex(ByteBufCodecs.VAR_INT.decode(buffer));
	}
}
