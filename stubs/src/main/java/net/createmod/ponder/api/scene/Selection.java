// Stand-in for Ponder: a set of positions in a scene's world.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public class Selection {
    private final Set<BlockPos> positions;

    Selection(Set<BlockPos> positions) { this.positions = positions; }

    public Selection add(Selection other) {
        Set<BlockPos> all = new LinkedHashSet<>(positions);
        all.addAll(other.positions);
        return new Selection(all);
    }

    public Selection substract(Selection other) {
        Set<BlockPos> left = new LinkedHashSet<>(positions);
        left.removeAll(other.positions);
        return new Selection(left);
    }

    public Set<BlockPos> positions() { return positions; }
}
