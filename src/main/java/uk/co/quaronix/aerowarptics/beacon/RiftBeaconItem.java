package uk.co.quaronix.aerowarptics.beacon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundRiftBeaconPacket;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpFeedbackPacket;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpCourse;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

/**
 * The rift beacon. Sneak-used on a rift drive it binds to that drive's ship; used on a block it
 * summons the bound ship there: the drive locks a course on the marked block and warps the ship
 * over it. A bound ship that is not loaded is reached for first ({@link BeaconReach}) and summoned
 * once it is back.
 */
public class RiftBeaconItem extends Item {
    /** Blocks above the marked block the summoned ship's keel comes out, clear of whoever set the beacon. */
    public static final int ARRIVAL_HEIGHT = 8;

    public RiftBeaconItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() == null) return InteractionResult.PASS;
        Level level = context.getLevel();
        ItemStack held = context.getItemInHand();
        if (context.getPlayer().isSecondaryUseActive()) {
            RiftDriveBlockEntity drive = DriveAssembly.driveAt(level, context.getClickedPos());
            if (drive == null) return InteractionResult.PASS;
            if (level.isClientSide || !(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
            bind(player, held, drive);
            return InteractionResult.CONSUME;
        }
        if (level.isClientSide || !(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        RiftBeaconBinding binding = held.get(AWDataComponents.RIFT_BEACON.get());
        if (binding == null) {
            AWLang.translate("beacon.unbound").sendStatus(player);
            return InteractionResult.CONSUME;
        }
        // The ship comes out over the block above the face used.
        summon((ServerLevel) level, player, binding, context.getClickedPos().relative(context.getClickedFace()));
        return InteractionResult.CONSUME;
    }

    private static void bind(ServerPlayer player, ItemStack held, RiftDriveBlockEntity drive) {
        WarpFailure denied = WarpValidator.validatePlayer(player, drive);
        Trace.log(Trace.BEACON, "{} binding a rift beacon to drive {} -> {}", Trace.who(player),
                Trace.pos(drive.getBlockPos()), denied.isFailure() ? denied.getSerializedName() : "bound");
        if (denied.isFailure()) {
            AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(denied));
            return;
        }
        Airship ship = drive.airship();
        String name = ship == null || ship.name() == null ? "" : ship.name();
        held.set(AWDataComponents.RIFT_BEACON.get(),
                new RiftBeaconBinding(player.level().dimension(), drive.getBlockPos(), name));
        player.displayClientMessage(AWLang.translate("beacon.bound", shipName(name)).component(), true);
        player.level().playSound(null, player.blockPosition(), AWSounds.DESTINATION_LOCK.get(), SoundSource.PLAYERS,
                0.6f, 1.2f);
    }

    /** Summons now if the ship is here, else reaches for it; a ship in another dimension is not summoned. */
    private static void summon(ServerLevel level, ServerPlayer player, RiftBeaconBinding binding, BlockPos target) {
        WarpFailure refused = binding.dimension().equals(level.dimension()) ? WarpFailure.NONE
                : WarpFailure.DIMENSION_UNSUPPORTED;
        if (refused == WarpFailure.NONE) {
            if (readyToSummon(level, binding)) {
                complete(level, player, binding, target);
                return;
            }
            // Reaching for a ship that is not loaded is up to the config; BeaconReach answers false when it is off.
            if (BeaconReach.begin(level, player, binding, target)) return;
            refused = WarpFailure.SHIP_OUT_OF_REACH;
        }
        Trace.log(Trace.BEACON, "{} summon of {} refused: {}", Trace.who(player), Trace.pos(binding.drivePos()),
                refused.getSerializedName());
        AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(refused));
    }

    /** Whether the bound drive stands loaded in this level aboard its ship. */
    public static boolean readyToSummon(ServerLevel level, RiftBeaconBinding binding) {
        return drive(level, binding) != null;
    }

    @Nullable
    private static RiftDriveBlockEntity drive(ServerLevel level, RiftBeaconBinding binding) {
        if (!level.dimension().equals(binding.dimension())) return null;
        return level.getBlockEntity(binding.drivePos()) instanceof RiftDriveBlockEntity drive && !drive.isRemoved()
                && drive.airship() != null ? drive : null;
    }

    /** The bound drive locks a course on the target; the beacon's beam shows there if it took. */
    public static void complete(ServerLevel level, ServerPlayer player, RiftBeaconBinding binding, BlockPos target) {
        RiftDriveBlockEntity drive = drive(level, binding);
        WarpFailure outcome = drive == null ? WarpFailure.AIRSHIP_LOST
                : drive.requestFix(player, WarpCourse.fix(target, level.dimension(),
                        AWLang.translate("beacon.course", player.getGameProfile().getName()).string(), false, ARRIVAL_HEIGHT));
        Trace.log(Trace.BEACON, "{} summons {} to {} -> {}", Trace.who(player), Trace.pos(binding.drivePos()),
                Trace.pos(target), outcome.getSerializedName());
        if (outcome.isFailure()) {
            AWNetwork.sendTo(player, ClientboundWarpFeedbackPacket.of(outcome, outcome == WarpFailure.SHIP_FASTENED ? drive.fastening() : null));
            return;
        }
        Airship ship = drive.airship();
        String name = ship == null || ship.name() == null || ship.name().isBlank() ? binding.shipLabel() : ship.name();
        ClientboundRiftBeaconPacket.broadcast(level, target, drive);
        player.displayClientMessage(AWLang.translate("beacon.summoned", shipName(name)).component(), true);
        level.playSound(null, target, AWSounds.DESTINATION_LOCK.get(), SoundSource.PLAYERS, 1f, 0.8f);
    }

    /** The ship's name, or the unnamed-ship text for a blank one. */
    public static Component shipName(String name) {
        return name == null || name.isBlank()
                ? AWLang.translate("gui.rift_navigation.unnamed_ship").component() : Component.literal(name);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return stack.has(AWDataComponents.RIFT_BEACON.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        RiftBeaconBinding binding = stack.get(AWDataComponents.RIFT_BEACON.get());
        if (binding == null) {
            tooltip.add(AWLang.translate("beacon.tip.unbound").component().copy().withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.add(AWLang.translate("beacon.tip.bound", shipName(binding.shipLabel())).component().copy()
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
