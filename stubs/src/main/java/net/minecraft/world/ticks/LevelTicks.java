// Stand-in for Minecraft: a level's scheduled block ticks.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private final List<Scheduled<T>> scheduled = new ArrayList<>();

    public void schedule(BlockPos pos, T type, long due) {
        if (!hasScheduledTick(pos, type)) scheduled.add(new Scheduled<>(pos.immutable(), type, due));
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (Scheduled<T> s : scheduled) if (s.pos.equals(pos) && s.type == type) return true;
        return false;
    }

    /** Takes out the ticks due at or before this time, oldest first. */
    public List<Scheduled<T>> due(long now) {
        List<Scheduled<T>> out = new ArrayList<>();
        scheduled.removeIf(s -> {
            if (s.due <= now) { out.add(s); return true; }
            return false;
        });
        return out;
    }

    public record Scheduled<T>(BlockPos pos, T type, long due) {
    }
}
