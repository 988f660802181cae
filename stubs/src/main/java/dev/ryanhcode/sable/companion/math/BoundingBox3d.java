// Stand-in for Sable: a mutable box with double corners.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3d implements BoundingBox3dc {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d() {
    }

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public BoundingBox3d(net.minecraft.world.phys.AABB box) {
        this(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public BoundingBox3d(BoundingBox3dc other) {
        this(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    @Override public double minX() { return minX; }
    @Override public double minY() { return minY; }
    @Override public double minZ() { return minZ; }
    @Override public double maxX() { return maxX; }
    @Override public double maxY() { return maxY; }
    @Override public double maxZ() { return maxZ; }

    /** Grows the box by this much on every side. */
    public BoundingBox3d expand(double by) {
        minX -= by;
        minY -= by;
        minZ -= by;
        maxX += by;
        maxY += by;
        maxZ += by;
        return this;
    }

    /** Grows the box to take in the other one. */
    public BoundingBox3d expandTo(BoundingBox3dc o) {
        minX = Math.min(minX, o.minX());
        minY = Math.min(minY, o.minY());
        minZ = Math.min(minZ, o.minZ());
        maxX = Math.max(maxX, o.maxX());
        maxY = Math.max(maxY, o.maxY());
        maxZ = Math.max(maxZ, o.maxZ());
        return this;
    }

    @Override
    public String toString() {
        return "(" + minX + ", " + minY + ", " + minZ + ") to (" + maxX + ", " + maxY + ", " + maxZ + ")";
    }
}
