// Stand-in for Minecraft: where and how a block is about to be placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }
    public boolean replacingClickedOnBlock() { return replaceClicked; }
    public Direction getNearestLookingDirection() { return getPlayer() == null ? Direction.NORTH : Direction.orderedByNearest(getPlayer())[0]; }
    public Direction getNearestLookingVerticalDirection() { return getPlayer() != null && getPlayer().getXRot() < 0 ? Direction.UP : Direction.DOWN; }
    /**
     * Returned as is, where Minecraft moves the face opposite the clicked one to the front when
     * the clicked block is not replaced.
     */
    public Direction[] getNearestLookingDirections() {
        return getPlayer() == null ? Direction.values() : Direction.orderedByNearest(getPlayer());
    }
    public BlockHitResult hit() { return getHitResult(); }
}
