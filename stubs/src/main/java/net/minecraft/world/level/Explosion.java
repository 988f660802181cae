// Stand-in for Minecraft: an explosion (the stand-in breaks nothing by it).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 centre;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.centre = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() { return centre; }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public Level level() { return level; }
}
