// Stand-in for NeoForge: before and after each level tick.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }
    /**
     * Always true here; NeoForge asks the tick's time supplier.
     */
    public boolean hasTime() { return true; }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier time, Level level) { super(level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier time, Level level) { super(level); }
    }
}
