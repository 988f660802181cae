// Stand-in for NeoForge: blocks' client extras, registered by block.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Block, IClientBlockExtensions> blocks;

    public RegisterClientExtensionsEvent(Map<Block, IClientBlockExtensions> blocks) { this.blocks = blocks; }

    public void registerBlock(IClientBlockExtensions extensions, Block... forBlocks) {
        for (Block b : forBlocks)
            if (blocks.putIfAbsent(b, extensions) != null) throw new IllegalStateException("Client extensions for " + b + " registered twice");
    }
}
