// Stand-in for Sable: a sub-level (an airship): blocks kept in a plot of its level, placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public abstract class SubLevel {
    private final UUID id;
    private final Pose3d pose = new Pose3d();
    @Nullable private String name;
    protected boolean removed;

    protected SubLevel(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() { return id; }
    public boolean isRemoved() { return removed; }
    @Nullable public String getName() { return name; }
    public void setName(@Nullable String name) { this.name = name; }

    /** Where the server last placed it (mutable). */
    public Pose3d logicalPose() { return pose; }

    public abstract Level getLevel();

    public abstract LevelPlot getPlot();

    /** Its plot's blocks as they stand in the world: the corners carried through the pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic plot = getPlot().getBoundingBox();
        Vector3d at = new Vector3d(pose.position());
        if (plot == null) return new BoundingBox3d(at.x, at.y, at.z, at.x, at.y, at.z);
        BoundingBox3d box = null;
        for (int corner = 0; corner < 8; corner++) {
            Vector3d c = pose.transformPosition(new Vector3d(
                    (corner & 1) == 0 ? plot.minX() : plot.maxX() + 1,
                    (corner & 2) == 0 ? plot.minY() : plot.maxY() + 1,
                    (corner & 4) == 0 ? plot.minZ() : plot.maxZ() + 1));
            BoundingBox3d one = new BoundingBox3d(c.x, c.y, c.z, c.x, c.y, c.z);
            box = box == null ? one : box.expandTo(one);
        }
        return box;
    }

    @Override
    public String toString() {
        return "SubLevel[" + id + (name == null ? "" : " '" + name + "'") + "]";
    }
}
