// Stand-in for NeoForge: events posted around an explosion; listeners may trim what it breaks.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    protected final Level level;
    protected final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    /// Posted after the explosion worked out its blocks (Explosion.getToBlow) and entities, before it acts on them.
    public static class Detonate extends ExplosionEvent {
        protected final List<Entity> entities;

        public Detonate(Level level, Explosion explosion, List<Entity> entities) {
            super(level, explosion);
            this.entities = entities;
        }
    }
}
