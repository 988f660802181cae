package uk.co.quaronix.aerowarptics.ward;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import uk.co.quaronix.aerowarptics.collapse.RelicBaseBlock;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** An invisible part of the ward's structure above its base ring. Its `x`/`y`/`z` state gives its place in the
 * structure (WardStructure), from which the master is found. Use, sneak-wrenching, goggle information, redstone and
 * comparator output are passed on to or taken from the master. */
public class RiftWardPartBlock extends Block implements IWrenchable, IProxyHoveringInformation {
    public static final MapCodec<RiftWardPartBlock> CODEC = simpleCodec(RiftWardPartBlock::new);

    /** Each axis takes 0 to 2: a place inside the ward's 3×3×3 box. */
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 2);
    public static final IntegerProperty Y = IntegerProperty.create("y", 0, 2);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 2);

    public RiftWardPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(X, 0).setValue(Y, 0).setValue(Z, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(X, Y, Z);
    }

    /** The part state for a place in the structure. */
    public BlockState at(int x, int y, int z) {
        return defaultBlockState().setValue(X, x).setValue(Y, y).setValue(Z, z);
    }

    /** Where this part's ward stands, given the part's own encoding. */
    public static BlockPos master(BlockPos pos, BlockState state) {
        return WardStructure.master(pos, state.getValue(X), state.getValue(Y), state.getValue(Z));
    }

    /** A part is valid only while its master is a ward. */
    public static boolean stillValid(BlockGetter level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof RiftWardPartBlock
                && level.getBlockState(master(pos, state)).getBlock() instanceof RiftWardBlock;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // the master draws the ward.
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stillValid(level, pos, state)) return ItemInteractionResult.FAIL;
        BlockPos master = master(pos, state);
        return level.getBlockState(master).useItemOn(stack, level, player, hand, hit.withPosition(master));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!stillValid(level, pos, state)) return InteractionResult.FAIL;
        BlockPos master = master(pos, state);
        return level.getBlockState(master).useWithoutItem(level, player, hit.withPosition(master));
    }

    /** The master's pulse, so redstone can be taken from any cell, as from the base ring. */
    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return stillValid(level, pos, state) ? RiftWardBlock.pulse(level, master(pos, state)) : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return stillValid(level, pos, state) ? RiftWardBlock.reading(level, master(pos, state)) : 0;
    }

    @Override
    public BlockPos getInformationSource(Level level, BlockPos pos, BlockState state) {
        return stillValid(level, pos, state) ? master(pos, state) : pos;
    }

    /** Pick-block gives the ward, whatever part was hit. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return new ItemStack((ItemLike) AWItems.RIFT_WARD.get());
    }

    /** Plain wrenching does nothing; sneak-wrenching acts on the master. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!stillValid(level, pos, state)) return InteractionResult.PASS;
        BlockPos master = master(pos, state);
        UseOnContext onMaster = new UseOnContext(level, context.getPlayer(), context.getHand(),
                context.getItemInHand(), new BlockHitResult(context.getClickLocation(),
                context.getClickedFace(), master, context.isInside()));
        return IWrenchable.super.onSneakWrenched(level.getBlockState(master), onMaster);
    }

    /** Breaking a part shows the break on the master; in creative or without the right tool the master goes without
     * drops. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (stillValid(level, pos, state)) {
            BlockPos master = master(pos, state);
            level.destroyBlockProgress(master.hashCode(), master, -1);
            if (!level.isClientSide && (player.isCreative()
                    || !player.hasCorrectToolForDrops(level.getBlockState(master)))) level.destroyBlock(master, false);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Removing a valid part destroys the ward, unless the part is replaced by a relic base. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.is(newState.getBlock()) && stillValid(level, pos, state)
                && !(newState.getBlock() instanceof RelicBaseBlock)) {
            level.destroyBlock(master(pos, state), true);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    /** A part without a master is removed on the next tick. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (!stillValid(level, pos, state) && !level.getBlockTicks().hasScheduledTick(pos, this))
            level.scheduleTick(pos, this, 1);
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!stillValid(level, pos, state)) level.removeBlock(pos, false);
    }

    @Override
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState entityState,
                                     LivingEntity entity, int particles) {
        return true; // no particles off an invisible part.
    }
}
