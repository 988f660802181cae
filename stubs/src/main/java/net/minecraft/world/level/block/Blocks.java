// Stand-in for Minecraft: the vanilla blocks the mod and the example touch.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    /**
     * Most entries here are plain Block instances with only a few properties set, unlike
     * Minecraft, where air, ice and water have their own block subclasses and blocks also set
     * sounds, friction, map colour and more.
     */
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noOcclusion()));
    public static final Block ICE = register("ice", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(BlockBehaviour.Properties.of().strength(2.8F)));
    public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)) {
        @Override protected boolean isSignalSource(BlockState state) { return true; }
        @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 15; }
    });

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
