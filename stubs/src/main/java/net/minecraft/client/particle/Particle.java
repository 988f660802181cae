// Stand-in for Minecraft: a client particle: a point that drifts and dies; nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    protected int lifetime = 20;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public boolean isAlive() { return age < lifetime; }

    /**
     * Motion here is plain addition, while Minecraft also applies gravity, friction and block
     * collisions, and gives a random lifetime instead of 20.
     */
    public void tick() {
        x += xd;
        y += yd;
        z += zd;
        age++;
    }
}
