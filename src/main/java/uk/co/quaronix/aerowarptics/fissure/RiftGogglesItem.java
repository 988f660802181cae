package uk.co.quaronix.aerowarptics.fissure;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import uk.co.quaronix.aerowarptics.compat.curios.CuriosBridge;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/**
 * Rift Goggles: worn on the head (used, they go on it, as Create's goggles do) or in a Curios slot, they let their
 * wearer see rift fissures and the sparks along a scar zone's edge.
 */
public class RiftGogglesItem extends Item implements Equipable {
    public RiftGogglesItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return swapWithEquipmentSlot(this, level, player, hand);
    }

    /** Whether {@code player} wears Rift Goggles, on the head or in a Curios slot. */
    public static boolean isWorn(Player player) {
        if (player == null) return false;
        return player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof RiftGogglesItem
                || CuriosBridge.wears(player, AWItems.RIFT_GOGGLES.get());
    }
}
