/*
 * Places the cradle like any block item. When the block refuses placement for a player, the client
 * shows the space the cradle needs at the clicked position, and the server sends the reason to the
 * action bar.
 */
package uk.co.quaronix.aerowarptics.collapse;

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

/** The collapse cradle as an item. When placement fails, the client shows the space the cradle needs and the server
 * tells the player why. */
public class CollapseCradleItem extends GeoBlockItem {
    public CollapseCradleItem(Block block, Item.Properties properties) {
        super(block, properties, "collapse_cradle", "collapse_cradle", "collapse_cradle", "animation.collapse_cradle.idle");
    }

    @Override
    public int blocks() {
        return 3;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        InteractionResult result = super.place(context);
        Player player = context.getPlayer();
        // FAIL is what BlockItem returns when getStateForPlacement gives null. A placement made
        // without a player gets no feedback.
        if (result == InteractionResult.FAIL && player != null) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            if (level.isClientSide) {
                AWClientHooks.showCradleSpace(pos);
            } else {
                // Aboard is checked again to pick the message, and every other failure is reported
                // as a lack of room.
                String reason = CollapseCradleBlock.aboard(level, pos) ? "collapse_cradle.aboard" : "collapse_cradle.no_room";
                player.displayClientMessage(AWLang.translate(reason).component(), true);
            }
        }
        return result;
    }
}
