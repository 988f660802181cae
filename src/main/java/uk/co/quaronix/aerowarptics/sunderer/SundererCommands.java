/*
 * Registers an operator-only `sunderer` command with two subcommands. `preview` builds a made-up
 * 5-wide ring in front of the caller and packs it into one cue packet. It sends that packet to the
 * players within the configured spectacle range, and places no block and charges no fuel. `survey`
 * finds the closest sunderer block entity in loaded chunks near the caller, runs the full survey
 * on it, and reports the verdict and any ring it found.
 */
package uk.co.quaronix.aerowarptics.sunderer;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.gate.RiftGateShape;
import uk.co.quaronix.aerowarptics.network.ClientboundSundererCuePacket;

/**
 * {@code sunderer} commands.
 *
 * <p>Previewing neither charges the fuel nor changes any block.
 */
public final class SundererCommands {

    /**
     * Chunk radius searched by nearest: a 7 by 7 square of chunks centred on the caller's chunk.
     */
    private static final int SEARCH_CHUNKS = 3;

    /** Width, in blocks, of the invented opening the preview builds. */
    private static final int PREVIEW_SIZE = 5;

    private SundererCommands() {
    }

    /**
     * Permission level 2 gates every subcommand; the `hand` literal only flips withHand to true.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("sunderer")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("preview")
                        .executes(context -> preview(context, false))
                        .then(Commands.literal("hand")
                                .executes(context -> preview(context, true))))
                .then(Commands.literal("survey").executes(SundererCommands::survey));
    }

    /**
     * Play the full sequence in front of you, building an invented ring that
     * is never placed.
     */
    private static int preview(CommandContext<CommandSourceStack> context, boolean withHand) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        Direction facing = Direction.fromYRot(source.getRotation().y);

        // The centre sits six blocks along the facing direction from the caller's block and two
        // blocks up, so the whole opening is off the ground in front of them.
        BlockPos centre = BlockPos.containing(source.getPosition()).relative(facing, 6).above(2);

        // A ring stood across the axis the player faces, so the rift opens out
        // towards them.
        Direction.Axis span = facing.getAxis() == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z;
        // With PREVIEW_SIZE 5, half is 2, so min and max lie two cells either side of centre; for
        // span X, min is centre offset (-2,-2,0), giving a 5 by 5 opening.
        int half = PREVIEW_SIZE / 2;
        BlockPos min = span == Direction.Axis.X ? centre.offset(-half, -half, 0) : centre.offset(0, -half, -half);
        BlockPos max = span == Direction.Axis.X ? centre.offset(half, half, 0) : centre.offset(0, half, half);
        RiftGateShape ring = new RiftGateShape(span, min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ());

        // Offset -3 along the span puts this one cell past the opening's edge, in the frame column
        // at centre height.
        BlockPos structure = span == Direction.Axis.X ? centre.offset(-half - 1, 0, 0) : centre.offset(0, 0, -half - 1);
        // Three above centre is the top frame row, directly over the middle of the opening.
        BlockPos axle = centre.above(half + 1);
        int audible = AWConfig.SUNDERER_SPECTACLE_RANGE.get();

        // The frame blocks lifted clear: part of the top edge, then one side.
        List<BlockPos> hoisted = new ArrayList<>();
        // along runs -3 to -1: three cells of the top frame row, from the corner to just short of
        // the centre column.
        for (int along = -half - 1; along < 0; along++) {
            hoisted.add(span == Direction.Axis.X ? centre.offset(along, half + 1, 0) : centre.offset(0, half + 1, along));
        }
        // down runs 0 to -3: four cells of the far-side frame column, from centre height to the
        // bottom corner, so seven blocks in all.
        for (int down = 0; down >= -half - 1; down--) {
            hoisted.add(span == Direction.Axis.X ? centre.offset(half + 1, down, 0) : centre.offset(0, down, half + 1));
        }

        // A fresh seed from the level's random makes each preview differ.
        ClientboundSundererCuePacket cue = new ClientboundSundererCuePacket(structure, ring, facing.getOpposite(),
                centre, axle, hoisted, 0, level.random.nextLong(), withHand, 0, audible, true);

        for (ServerPlayer player : level.players()) {
            // Comparing squared distances avoids a square root, and the double cast keeps a large
            // range from overflowing int; a range of 64 admits players up to 4096 squared blocks
            // away.
            if (player.blockPosition().distSqr(centre) <= (double) audible * audible) {
                PacketDistributor.sendToPlayer(player, cue, new CustomPacketPayload[0]);
            }
        }

        // Passing true also relays the message to other operators, whereas survey passes false.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Previewing a sundering at %s%s: nothing in the world is changed.",
                centre.toShortString(), withHand ? ", with the hand" : "")), true);
        return 1;
    }

    /** Nearest real sunderer to you, and whether it could fire. */
    private static int survey(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        RiftSundererBlockEntity sunderer = nearest(source);
        if (sunderer == null) {
            source.sendFailure(Component.literal("No Rift Sunderer within a few chunks."));
            // Returning 0 marks the command as failed.
            return 0;
        }
        SundererSurvey.Result result = SundererSurvey.full(source.getLevel(), sunderer);
        // Apart from "would fire", the verdict is the failure's lower-case name, such as
        // "not_charged".
        String verdict = result.ok() ? "would fire"
                : result.failure().getSerializedName();
        // Ring details are appended whenever a ring came back, even for failures such as
        // ring_too_small.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Sunderer at %s: %s%s", sunderer.getBlockPos().toShortString(), verdict,
                result.ring() == null ? "" : String.format(Locale.ROOT, ", opening %dx%d, tear at %s",
                        result.ring().shape().width(), result.ring().shape().height(),
                        result.ring().centre().toShortString()))), false);
        return 1;
    }

    @Nullable
    private static RiftSundererBlockEntity nearest(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());

        RiftSundererBlockEntity best = null;
        double bestSq = Double.MAX_VALUE;

        // The shift by 4 floors to the chunk coordinate, so block x -1 maps to chunk -1, not 0.
        int cx = at.getX() >> 4;
        int cz = at.getZ() >> 4;
        for (int dx = -SEARCH_CHUNKS; dx <= SEARCH_CHUNKS; dx++) {
            for (int dz = -SEARCH_CHUNKS; dz <= SEARCH_CHUNKS; dz++) {
                // getChunkNow yields null for unloaded chunks instead of loading them, so the
                // search only sees loaded chunks.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (entity instanceof RiftSundererBlockEntity candidate) {
                        double dist = candidate.getBlockPos().distSqr(at);
                        // The strict comparison keeps the first one found when two lie at equal
                        // distance.
                        if (dist < bestSq) {
                            best = candidate;
                            bestSq = dist;
                        }
                    }
                }
            }
        }
        return best;
    }
}
