/*
 * Lets a player bind a compass to a rift drive and keeps the stack updated with where that drive
 * is now. Shift-using a drive on the server checks the player against the drive, then stores the
 * drive's dimension and position and the ship's name at that moment, and clears any stored target.
 * While the stack sits in an inventory, the server re-derives the drive's current position about
 * once a second, staggered by slot, and writes it to a second component only when it changes. The
 * tooltip and the glint read only the binding component.
 */
package uk.co.quaronix.aerowarptics.fold;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.beacon.RiftBeaconBinding;
import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.hold.HoldLedger;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpFeedbackPacket;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

/**
 * Binds to a rift drive (shift-use), then periodically stores the bound ship's current
 * position in the stack so the compass can point at it.
 */
public class ShipCompassItem extends Item {
    /** Ticks between locator scans while in an inventory. */
    private static final int UPDATE_INTERVAL = 20;

    public ShipCompassItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only a shift-use by an actual player binds; any other use passes through untouched.
        if (context.getPlayer() != null && context.getPlayer().isSecondaryUseActive()) {
            Level level = context.getLevel();
            RiftDriveBlockEntity drive = DriveAssembly.driveAt(level, context.getClickedPos());
            // PASS when the clicked block is not a drive, so other interaction handling can still
            // run.
            if (drive == null) return InteractionResult.PASS;
            // The client, or a non-server player, reports success without touching the stack;
            // every change to the stack happens on the server below.
            if (level.isClientSide || !(context.getPlayer() instanceof ServerPlayer player)) {
                return InteractionResult.SUCCESS;
            }
            // A failed check binds nothing: the player gets the failure as a feedback packet, and
            // the use is still consumed.
            WarpFailure denied = WarpValidator.validatePlayer(player, drive);
            Trace.log("fold", "{} binding a Ship's Compass to drive {} -> {}",
                    Trace.who(player), Trace.pos(drive.getBlockPos()),
                    denied.isFailure() ? denied.getSerializedName() : "bound");
            if (denied.isFailure()) {
                AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(denied));
                return InteractionResult.CONSUME;
            }
            // Snapshot the ship's name at bind time.
            Airship bound = drive.airship();
            // An empty name is stored when there is no ship or it has no name; the bind message
            // and the tooltip then show the translated unnamed label instead.
            String shipName = bound != null && bound.name() != null ? bound.name() : "";
            ItemStack held = context.getItemInHand();
            held.set(AWDataComponents.SHIP_COMPASS.get(),
                    new RiftBeaconBinding(level.dimension(), drive.getBlockPos(), shipName));
            // Clear any prior target until the next scan.
            held.remove(AWDataComponents.SHIP_COMPASS_TARGET.get());
            String label = shipName.isBlank()
                    ? AWLang.translate("item.ship_compass.unnamed").string() : shipName;
            player.displayClientMessage(
                    AWLang.translate("item.ship_compass.bound_now", label).component(), true);
            level.playSound(null, player.blockPosition(),
                    AWSounds.DESTINATION_LOCK.get(), SoundSource.PLAYERS, 0.6f, 1.6f);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return stack.has(AWDataComponents.SHIP_COMPASS.get());
    }

    /** Throttled live locator: re-derives the bound ship's position into the compass component. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!(level instanceof ServerLevel server)) return;
        // Staggers scans by slot so compasses in different slots refresh on different ticks, e.g.
        // slot 3 scans when the game time modulo 20 is 3; slots 3 and 23 share a tick.
        if (server.getGameTime() % UPDATE_INTERVAL != slotId % UPDATE_INTERVAL) return;
        RiftBeaconBinding binding = stack.get(AWDataComponents.SHIP_COMPASS.get());
        if (binding == null) return;
        // A null result leaves any previous target in place rather than clearing it.
        GlobalPos target = locate(server, binding);
        // Only write when the target changed, so an unchanged position causes no update.
        if (target != null && !target.equals(stack.get(AWDataComponents.SHIP_COMPASS_TARGET.get()))) {
            stack.set(AWDataComponents.SHIP_COMPASS_TARGET.get(), target);
        }
    }

    /**
     * Where the bound drive is right now: the world position of an active ship containing
     * the drive, else the centre of the held ship record at the drive, else null.
     */
    @Nullable
    private static GlobalPos locate(ServerLevel any, RiftBeaconBinding binding) {
        // The drive may be in another dimension than the holder, so its level is looked up through
        // the server; an unloaded or unknown dimension yields null.
        ServerLevel level = any.getServer().getLevel(binding.dimension());
        if (level == null) return null;
        Airship airship = Airship.containing(level, binding.drivePos());
        // A ship that exists but is not active falls through to the held ship record.
        if (airship != null && airship.isActive()) {
            // Maps the centre of the drive block from ship space into world space, so the target
            // follows the ship as it moves.
            Vec3 world = airship.toWorld(Vec3.atCenterOf(binding.drivePos()));
            return GlobalPos.of(airship.level().dimension(), BlockPos.containing(world));
        }
        HoldLedger.ShipRecord held = Holds.shipAt(level, binding.drivePos());
        if (held != null) {
            // Points at the centre of the record's bounds, e.g. minX 10 and maxX 15 give 12.5,
            // which lands in block 12.
            return GlobalPos.of(held.dimension(), BlockPos.containing(
                    (held.minX() + held.maxX()) / 2.0,
                    (held.minY() + held.maxY()) / 2.0,
                    (held.minZ() + held.maxZ()) / 2.0));
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        RiftBeaconBinding binding = stack.get(AWDataComponents.SHIP_COMPASS.get());
        if (binding == null) {
            tooltip.add(AWLang.translate("item.ship_compass.unbound").component().copy()
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // Uses the name snapshotted at bind time, not the ship's current name.
        String shipName = binding.shipLabel().isBlank()
                ? AWLang.translate("item.ship_compass.unnamed").string() : binding.shipLabel();
        tooltip.add(AWLang.translate("item.ship_compass.bound", shipName).component().copy()
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
