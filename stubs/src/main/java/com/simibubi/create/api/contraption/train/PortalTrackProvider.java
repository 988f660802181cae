// Stand-in for Create: blocks that track may run through into another place; the provider names the far end.
package com.simibubi.create.api.contraption.train;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

@FunctionalInterface
public interface PortalTrackProvider {
    Registry REGISTRY = new Registry();

    /** The far end for track laid at {@code face.getPos()} into the portal across {@code face}, or null to refuse. */
    Exit apply(ServerLevel level, BlockFace face);

    /** The level of the far end, and its track with the face toward its own portal. */
    record Exit(ServerLevel level, BlockFace face) {
    }

    final class Registry {
        private final Map<Block, PortalTrackProvider> providers = new HashMap<>();

        public void register(Block block, PortalTrackProvider provider) { providers.put(block, provider); }
        public PortalTrackProvider get(Block block) { return providers.get(block); }
    }
}
