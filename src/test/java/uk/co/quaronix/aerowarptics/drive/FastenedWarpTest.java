package uk.co.quaronix.aerowarptics.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.lever.FlightLeverBlockEntity;
import uk.co.quaronix.aerowarptics.network.ServerboundFlightLeverPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/** A drive aboard a ship held fast refuses to warp and says what holds the ship; let go, it warps. */
class FastenedWarpTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** The player, looking the way {@code face} points into the block, sets down what is in hand at {@code pos}. */
    private void place(ItemStack stack, BlockPos pos, Direction face) {
        ItemStack held = game.player.getMainHandItem();
        float yaw = game.player.getYRot(), pitch = game.player.getXRot();
        game.player.setYRot(face.getOpposite().toYRot());
        game.player.setXRot(0);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false)));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        game.player.setYRot(yaw);
        game.player.setXRot(pitch);
        game.tick();
    }

    /** Holds use on the lever's handle for a second, as the client's grip does. */
    private List<String> pull(FlightLeverBlockEntity lever) {
        Console.drain();
        for (int i = 0; i < 20; i++) {
            PacketDistributor.sendToServer(ServerboundFlightLeverPacket.pull(lever.getBlockPos()));
            game.tick();
        }
        return Console.drain();
    }

    @Test
    void aShipStuckToTheGroundIsRefusedAndToldWhatHoldsItUntilTheStickerLetsGo() {
        BlockPos d = new BlockPos(7000, 100, 7000);
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(RiftDriveTier.MK_I).get().defaultBlockState());
        for (BlockPos cell : BlockPos.betweenClosed(d, d.offset(1, 1, 1))) {
            if (!cell.equals(d)) level.setBlockAndUpdate(cell.immutable(), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        }
        level.setBlockAndUpdate(d.west(), AWBlocks.FLIGHT_LEVER.get().defaultBlockState());
        Airship ship = Airship.of(SubLevelContainer.getContainer(level).assemble(d.west(), d.offset(1, 1, 1), "Moored"));
        game.tick(20);
        RiftDriveBlockEntity drive = ship.machines(RiftDriveBlockEntity.class).get(0);
        FlightLeverBlockEntity lever = ship.machines(FlightLeverBlockEntity.class).get(0);
        BlockPos anchorAt = new BlockPos(7000, 64, 7900);
        place(new ItemStack(AWBlocks.WARP_ANCHOR.get()), anchorAt, Direction.UP);
        UUID anchor = ((WarpAnchorBlockEntity) level.getBlockEntity(anchorAt)).anchorId();
        drive.setSpeed(drive.tier().optimalRpm());
        for (int i = 0; i < drive.tier().chargeTicks() + 5 && drive.state() != RiftDriveState.CHARGED; i++) game.tick();
        lever.select(game.player, anchor);

        // A sticker on the ground east of the hull, facing it, powered by a redstone block behind it.
        BlockPos sticker = d.east(2);
        place(new ItemStack(AllBlocks.STICKER.get()), sticker, Direction.EAST);
        level.setBlockAndUpdate(sticker.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        List<String> said = pull(lever);
        assertTrue(said.contains("[actionbar] The ship is fastened: held to the ground by a sticker at 7002, 100, 7000"),
                said.toString());
        assertEquals(RiftDriveState.CHARGED, drive.state());

        level.removeBlock(sticker.east(), false);
        game.tick(40);
        pull(lever);
        boolean stabilising = false;
        for (int i = 0; i < 200 && !stabilising; i++) {
            game.tick();
            stabilising = drive.state() == RiftDriveState.STABILIZING;
        }
        assertTrue(stabilising, "let go, the ship sets off: " + drive.state());
    }
}
