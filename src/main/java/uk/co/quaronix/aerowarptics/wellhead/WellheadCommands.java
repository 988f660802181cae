/*
 * Builds an operator-only command tree whose leaves hand off to three handlers. The strain and
 * meltdown handlers share one lookup that scans already-loaded chunks around the command source
 * for the closest formed collar, then force that collar's strain. The preview handler picks a
 * point ahead of the source and starts a meltdown with the preview flag set. Each handler returns
 * 1 on success and 0 when no collar is found.
 */
package uk.co.quaronix.aerowarptics.wellhead;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * {@code /wellhead} — operator commands for the Rift Wellhead, gated to permission level 2.
 *
 * <ul>
 *   <li>{@code /wellhead preview <i|ii|iii>} — runs a preview meltdown a little ahead of you,
 *       with nothing in the world changed.</li>
 *   <li>{@code /wellhead strain <0–1>} — forces the strain of the nearest formed Wellhead, as a fraction.</li>
 *   <li>{@code /wellhead meltdown} — punches the nearest one straight to 100 %.</li>
 * </ul>
 */
public final class WellheadCommands {
    /** Bracket the nearest collar this many chunks out. */
    private static final int SEARCH_CHUNKS = 3;

    private WellheadCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The permission check on the root node covers every subcommand beneath it.
        return Commands.literal("wellhead")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("strain")
                        .then(Commands.argument("strain", DoubleArgumentType.doubleArg(0, 1))
                                .executes(WellheadCommands::strain)))
                .then(Commands.literal("meltdown").executes(WellheadCommands::meltdown))
                .then(Commands.literal("preview")
                        .then(Commands.literal("i").executes(c -> preview(c, WellheadTier.I)))
                        .then(Commands.literal("ii").executes(c -> preview(c, WellheadTier.II)))
                        .then(Commands.literal("iii").executes(c -> preview(c, WellheadTier.III))));
    }

    private static int preview(CommandContext<CommandSourceStack> ctx, WellheadTier tier) {
        CommandSourceStack src = ctx.getSource();
        // This configured crater radius is used only to place the preview and word the message;
        // the meltdown itself is given tier.radius() as its frame radius.
        int radius = AWConfig.WELLHEAD_CRATER.get(tier).get();
        // Centre the preview ahead of the source, clear of the crater, and a little above.
        Vec2 rot = src.getRotation();
        // Pitch is passed as 0, so only yaw counts and the offset stays horizontal. For example, a
        // crater of 20 puts the centre 20 × 1.5 + 16 = 46 blocks out.
        Vec3 out = Vec3.directionFromRotation(0, rot.y).scale(radius * 1.5 + 16);
        BlockPos at = BlockPos.containing(src.getPosition().add(out)).above(2);
        // The final true marks this as a preview, where WellheadMeltdown.begin passes false for a
        // real meltdown.
        Meltdowns.begin(src.getLevel(), at, tier, tier.radius(), true);
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Previewing a %s meltdown at %s: crater %d, nothing in the world is changed.",
                tier.getSerializedName(), at.toShortString(), radius)), true);
        return 1;
    }

    private static int strain(CommandContext<CommandSourceStack> ctx) {
        RiftCollarBlockEntity collar = nearest(ctx.getSource());
        if (collar == null) {
            ctx.getSource().sendFailure(Component.literal("No formed Rift Wellhead within a few chunks."));
            return 0;
        }
        // The argument type already bounds this to 0..1. The message rounds the percentage, so
        // 0.456 reads as 46.
        double value = DoubleArgumentType.getDouble(ctx, "strain");
        collar.forceStrain(value);
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Wellhead at %s set to %.0f per cent strain.", collar.getBlockPos().toShortString(), value * 100)), true);
        return 1;
    }

    private static int meltdown(CommandContext<CommandSourceStack> ctx) {
        RiftCollarBlockEntity collar = nearest(ctx.getSource());
        if (collar == null) {
            ctx.getSource().sendFailure(Component.literal("No formed Rift Wellhead within a few chunks."));
            return 0;
        }
        BlockPos at = collar.getBlockPos();
        // WellheadReactor.MELTDOWN is 1.0, the top of the strain scale, at which the reactor's
        // step does no further work.
        collar.forceStrain(WellheadReactor.MELTDOWN);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Wellhead at " + at.toShortString() + " sent over. It goes within a second."), true);
        return 1;
    }

    /** The nearest formed wellhead collar within {@link #SEARCH_CHUNKS} chunks, or {@code null}. */
    @Nullable
    private static RiftCollarBlockEntity nearest(CommandSourceStack src) {
        ServerLevel level = src.getLevel();
        BlockPos here = BlockPos.containing(src.getPosition());
        RiftCollarBlockEntity best = null;
        // Starting from the largest double means the first formed collar found always becomes the
        // initial best.
        double bestDist = Double.MAX_VALUE;
        // Shifting right by 4 floors to the chunk coordinate, negatives included (x = -1 gives
        // chunk -1). With SEARCH_CHUNKS at 3 this covers a 7 × 7 square of 49 chunks centred on
        // the source's chunk.
        for (int cx = (here.getX() >> 4) - SEARCH_CHUNKS; cx <= (here.getX() >> 4) + SEARCH_CHUNKS; cx++) {
            for (int cz = (here.getZ() >> 4) - SEARCH_CHUNKS; cz <= (here.getZ() >> 4) + SEARCH_CHUNKS; cz++) {
                // getChunkNow returns null for chunks that are not loaded, so the search never
                // loads chunks and silently skips unloaded ones.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof RiftCollarBlockEntity c) || !c.isFormed()) continue;
                    // Squared distance is enough for comparison. The strict less-than keeps the
                    // first collar found when distances tie.
                    double d = c.getBlockPos().distSqr(here);
                    if (d < bestDist) {
                        bestDist = d;
                        best = c;
                    }
                }
            }
        }
        return best;
    }
}
