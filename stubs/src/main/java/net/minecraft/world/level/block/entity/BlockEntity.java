// Stand-in for Minecraft: the data and behaviour behind a block.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    public void onLoad() { }
    public void onChunkUnloaded() { }
    public void invalidateCapabilities() { }
    public AABB getRenderBoundingBox() { return new AABB(worldPosition); }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { }
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    /**
     * Writes only what saveAdditional adds, whereas Minecraft's version also writes the stored
     * data components, and its loadWithComponents reads them back.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public ClientboundBlockEntityDataPacket getUpdatePacket() { return null; }

    /** Called on the client copy with what the server's getUpdateTag gave. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }

    public void onDataPacket(net.minecraft.network.Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        CompoundTag tag = pkt.getTag();
        if (!tag.isEmpty()) loadWithComponents(tag, registries);
    }

    /**
     * Only reports the change to the level, whereas Minecraft's version also updates nearby
     * comparators when the block is not air.
     */
    public void setChanged() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    public boolean triggerEvent(int id, int param) { return false; }

    /** The components of the item a block was placed from, as the block entity reads them. */
    public static final class DataComponentInput {
        private final net.minecraft.core.component.DataComponentMap map;
        public DataComponentInput(net.minecraft.core.component.DataComponentMap map) { this.map = map; }
        public <T> T get(net.minecraft.core.component.DataComponentType<T> type) { return map.get(type); }
    }

    protected void applyImplicitComponents(DataComponentInput input) { }
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) { }
    /** Takes out of a saved tag what travels as components instead. */
    public void removeComponentsFromTag(CompoundTag tag) { }

    /** Placed from an item: takes the item's components. */
    public final void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        // Components that applyImplicitComponents does not take are dropped here, whereas
        // Minecraft keeps them on the block entity and collectComponents adds them back.
        applyImplicitComponents(new DataComponentInput(stack.getComponents()));
        setChanged();
    }

    /** The components an item of this block carries when picked up. */
    public final net.minecraft.core.component.DataComponentMap collectComponents() {
        net.minecraft.core.component.DataComponentMap.Builder builder = net.minecraft.core.component.DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    @Override public String toString() { return getClass().getSimpleName() + "@" + worldPosition.toShortString(); }
}
