// Stand-in for Create: what a Display Link reads from the block it is attached to: lines of text.
package com.simibubi.create.api.behaviour.display;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class DisplaySource {
    public static final List<MutableComponent> EMPTY = List.of();
    public static final MutableComponent EMPTY_LINE = Component.empty();

    /** The sources a Display Link finds on a block, by block and by block entity type. */
    public static final SimpleRegistry.Multi<Block, DisplaySource> BY_BLOCK = SimpleRegistry.Multi.create();
    public static final SimpleRegistry.Multi<BlockEntityType<?>, DisplaySource> BY_BLOCK_ENTITY = SimpleRegistry.Multi.create();

    public abstract List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats);

    /** For a flap display: each line as one row of one segment. */
    public List<List<MutableComponent>> provideFlapDisplayText(DisplayLinkContext context, DisplayTargetStats stats) {
        List<List<MutableComponent>> rows = new ArrayList<>();
        for (MutableComponent line : provideText(context, stats)) rows.add(List.of(line));
        return rows;
    }

    /** Adds the source's settings to the link's configuration line; none by default. */
    public void initConfigurationWidgets(DisplayLinkContext context, com.simibubi.create.foundation.gui.ModularGuiLineBuilder builder,
                                         boolean isFirstLine) {
    }

    /** The source's key in Create's display source registry: what a link saves to name it. */
    protected final ResourceLocation getId() { return CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(this); }

    /** The name a link shows for the source: {@code <namespace>.display_source.<path>} of its key. */
    public Component getName() { return Component.translatable(getId().getNamespace() + ".display_source." + getId().getPath()); }

    /** The source a link saved under {@code id}, or null. */
    public static DisplaySource get(ResourceLocation id) { return id == null ? null : CreateBuiltInRegistries.DISPLAY_SOURCE.get(id); }

    /** The sources a Display Link attached to this position may read. */
    public static List<DisplaySource> getAll(Level level, BlockPos pos) {
        List<DisplaySource> all = new ArrayList<>(BY_BLOCK.get(level.getBlockState(pos).getBlock()));
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) all.addAll(BY_BLOCK_ENTITY.get(be.getType()));
        return all;
    }
}
