/*
 * Ties an emergency button item to a rift drive when a player sneak-uses it on a drive block.
 * useOn lets any other click fall through to ordinary block placement. Only on the server does
 * bind check the player's permission and stamp a RiftBeaconBinding (dimension, drive position,
 * ship name) onto the held stack. The tooltip reads that component back, and shipName supplies the
 * fallback label used here and in the block entity's press messages.
 */
package uk.co.quaronix.aerowarptics.button;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.beacon.RiftBeaconBinding;
import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpFeedbackPacket;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

/**
 * Binds an emergency button to a rift drive by sneak-using it on the drive. The item then
 * carries the drive's dimension, position and ship name.
 */
public class EmergencyButtonItem extends BlockItem {
    public EmergencyButtonItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // With no player, or a player who isn't sneaking, the click just places the button like
        // any block item.
        if (player == null || !player.isSecondaryUseActive()) return super.useOn(context);

        RiftDriveBlockEntity drive = DriveAssembly.driveAt(level, context.getClickedPos());
        if (drive == null) return super.useOn(context);
        // The client answers SUCCESS without binding, and the pattern match also yields the
        // ServerPlayer that bind needs.
        if (level.isClientSide || !(player instanceof ServerPlayer binder)) {
            return InteractionResult.SUCCESS;
        }
        bind(binder, context.getItemInHand(), drive);
        // Not calling super.useOn here means a binding click never also places the button.
        return InteractionResult.CONSUME;
    }

    private static void bind(ServerPlayer player, ItemStack held, RiftDriveBlockEntity drive) {
        WarpFailure permission = WarpValidator.validatePlayer(player, drive);
        Trace.log("beacon", "{} binding an emergency button to drive {} -> {}",
                Trace.who(player), Trace.pos(drive.getBlockPos()),
                permission.isFailure() ? permission.getSerializedName() : "bound");
        // On a failed permission check the failure goes to the client as warp feedback and the
        // stack keeps any earlier binding.
        if (permission.isFailure()) {
            AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(permission));
            return;
        }

        Airship airship = drive.airship();
        // A drive without an airship, or with an unnamed one, stores an empty label, which
        // shipName turns into the translated placeholder when shown.
        String ship = airship == null || airship.name() == null ? "" : airship.name();
        // Setting the component replaces any previous binding, so rebinding is just another
        // sneak-use on a different drive.
        held.set(AWDataComponents.EMERGENCY_BINDING.get(),
                new RiftBeaconBinding(player.level().dimension(), drive.getBlockPos(), ship));
        AWLang.translate("emergency_button.bound", shipName(ship)).sendStatus(player);
        player.level().playSound(null, player.blockPosition(), AWSounds.DESTINATION_LOCK.get(),
                SoundSource.PLAYERS, 0.7f, 0.8f);
    }

    static String shipName(String ship) {
        // Null and empty labels both map to the unnamed-ship translation.
        return ship == null || ship.isEmpty()
                ? AWLang.translate("gui.rift_navigation.unnamed_ship").string() : ship;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RiftBeaconBinding binding = stack.get(AWDataComponents.EMERGENCY_BINDING.get());
        // An unbound stack gets a single grey hint line, while a bound one shows the ship in red
        // plus a rebind hint.
        if (binding == null) {
            tooltip.add(AWLang.translate("emergency_button.tip.unbound").component().copy()
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.add(AWLang.translate("emergency_button.tip.bound", shipName(binding.shipLabel())).component().copy()
                .withStyle(ChatFormatting.RED));
        tooltip.add(AWLang.translate("emergency_button.tip.rebind").component().copy().withStyle(ChatFormatting.DARK_GRAY));
    }
}
