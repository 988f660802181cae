// Stand-in for Minecraft: an explosion (the stand-in breaks nothing by it).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 centre;
    private final float radius;
    private final java.util.List<net.minecraft.core.BlockPos> toBlow = new java.util.ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.centre = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        // Fire and block interaction are dropped, so the explosion keeps neither setting.
        this(level, source, x, y, z, radius);
    }

    /// The blocks this explosion will break; listeners of ExplosionEvent.Detonate may remove some.
    public java.util.List<net.minecraft.core.BlockPos> getToBlow() { return toBlow; }

    public enum BlockInteraction { DESTROY }

    public Vec3 center() { return centre; }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public Level level() { return level; }
}
