// Stand-in for Minecraft: one state of a block.
package net.minecraft.world.level.block.state;

import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    /**
     * Encodes only the block id and decodes to that block's default state, so property values are
     * lost, whereas Minecraft's codec also carries the properties.
     */
    public static final Codec<BlockState> CODEC = Codec.STRING.xmap(s -> BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse(s)).defaultBlockState(),
            s -> BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() { return owner; }
    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return net.minecraft.tags.TagData.contains(tag, BuiltInRegistries.BLOCK.getKey(owner)); }
    public boolean is(Holder<Block> holder) { return holder.value() == owner; }
    public boolean isAir() { return owner.properties().air; }
    public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    public boolean isSolid() { return owner.properties().hasCollision && !isAir(); }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && getShape(level, pos).isFullBlock(); }
    public boolean blocksMotion() { return owner.properties().hasCollision && !isAir(); }
    public boolean canBeReplaced() { return owner.properties().replaceable || isAir(); }
    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext ctx) { return owner.canBeReplaced(this, ctx); }
    public boolean liquid() { return !getFluidState().isEmpty(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }
    public SoundType getSoundType() { return owner.properties().soundType; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }
    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction; }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectTool; }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return owner.getShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos).isFullBlock(); }
    /**
     * Ignores the face and asks for a full-block collision shape, whereas Minecraft checks the
     * support shape on that one face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return getCollisionShape(level, pos).isFullBlock(); }
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos) && !isSignalSource(); }
    public boolean isSignalSource() { return owner.isSignalSource(this); }
    public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getSignal(this, level, pos, dir); }
    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getDirectSignal(this, level, pos, dir); }
    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }
    public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(this, level, pos); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public BlockState rotate(Rotation r) { return owner.rotate(this, r); }
    public BlockState mirror(Mirror m) { return owner.mirror(this, m); }
    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(this, level, pos, id, param); }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moving) { owner.onRemove(this, level, pos, newState, moving); }
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moving) { owner.onPlace(this, level, pos, oldState, moving); }
    public BlockState updateShape(Direction dir, BlockState neighbor, net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, dir, neighbor, level, pos, neighborPos);
    }
    public void handleNeighborChanged(Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moving) {
        owner.neighborChanged(this, level, pos, from, fromPos, moving);
    }
    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) { owner.tick(this, level, pos, random); }
    public void randomTick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) { owner.randomTick(this, level, pos, random); }
    public net.minecraft.world.InteractionResult useWithoutItem(Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public void entityInside(Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) { owner.entityInside(this, level, pos, entity); }
    public void attack(Level level, BlockPos pos, net.minecraft.world.entity.player.Player player) { owner.attack(this, level, pos, player); }
    public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }
    public java.util.List<net.minecraft.world.item.ItemStack> getDrops(net.minecraft.world.level.storage.loot.LootParams.Builder params) { return owner.getDrops(this, params); }
}
