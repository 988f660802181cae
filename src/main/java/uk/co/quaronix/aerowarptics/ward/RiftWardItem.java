package uk.co.quaronix.aerowarptics.ward;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.registry.GeoBlockItem;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The Rift Ward as an item. When placing fails, the client is shown the cradle space the Ward needs
 * and the server tells the player why it could not be placed.
 */
public class RiftWardItem extends GeoBlockItem {
    public RiftWardItem(Block block, Item.Properties properties) {
        super(block, properties, "rift_ward", "rift_ward", "rift_ward", "animation.rift_ward.idle");
    }

    @Override
    public int blocks() {
        return 3;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        InteractionResult result = super.place(context);
        Player player = context.getPlayer();
        // Explanations are given only on a failed placement by a player. Other results pass
        // through unchanged.
        if (result == InteractionResult.FAIL && player != null) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            if (level.isClientSide) {
                AWClientHooks.showCradleSpace(pos);
            } else {
                // The reason is shown on the action bar rather than in chat.
                String reason = RiftWardBlock.aboard(level, pos) ? "rift_ward.aboard" : "rift_ward.no_room";
                player.displayClientMessage(AWLang.translate(reason).component(), true);
            }
            return result;
        }
        return result;
    }
}
