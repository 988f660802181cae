// Stand-in for Minecraft: a kind of block.
package net.minecraft.world.level.block;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        this.defaultBlockState = stateDefinition.any();
        STATE_IDS.addAll(stateDefinition.getPossibleStates());
    }

    private static final java.util.List<BlockState> STATE_IDS = new java.util.ArrayList<>(java.util.Collections.singletonList(null));

    public static <B extends Block> MapCodec<B> simpleCodec(java.util.function.Function<Properties, B> factory) {
        // This decodes to a new block with default properties, unlike Minecraft's codec, which
        // reads the block properties from the encoded data.
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static int getId(BlockState state) {
        // A state that was never recorded gives -1 here, unlike Minecraft, where it gives 0.
        return state == null ? 0 : STATE_IDS.indexOf(state);
    }

    public static BlockState stateById(int id) {
        return id <= 0 || id >= STATE_IDS.size() ? Blocks.AIR.defaultBlockState() : STATE_IDS.get(id);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // In this stub the item spawns exactly at the block centre with no game-rule check, unlike
        // Minecraft, which jitters the position and obeys the block-drop game rule.
        if (level.isClientSide || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        // This drops one of the block's own item, unlike Minecraft, which rolls the block's loot
        // table.
        Item item = state.getBlock().asItem();
        if (item != null && item != net.minecraft.world.item.Items.AIR) popResource(level, pos, new ItemStack(item));
    }

    public static Block byItem(Item item) {
        return item instanceof net.minecraft.world.item.BlockItem b ? b.getBlock() : Blocks.AIR;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, net.minecraft.world.level.block.entity.BlockEntity be, ItemStack tool) {
        if (!player.isCreative()) dropResources(state, level, pos);
    }

    public void destroy(net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    /** NeoForge: the pick-block item, told what was hit and by whom. */
    public ItemStack getCloneItemStack(BlockState state, net.minecraft.world.phys.HitResult target, LevelReader level, BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return getCloneItemStack(level, pos, state);
    }

    /** NeoForge: true when the block drew its own landing particles. */
    public boolean addLandingEffects(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState entityState,
            net.minecraft.world.entity.LivingEntity entity, int particles) {
        return false;
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.Entity entity) {
    }

    public void fallOn(Level level, BlockState state, BlockPos pos, net.minecraft.world.entity.Entity entity, float distance) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {
    }

    public void wasExploded(Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
    }


    @Override public Item asItem() {
        if (item == null) item = Item.BY_BLOCK.getOrDefault(this, net.minecraft.world.item.Items.AIR);
        return item;
    }

    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public boolean hasDynamicShape() { return false; }

    @Override public String toString() {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
