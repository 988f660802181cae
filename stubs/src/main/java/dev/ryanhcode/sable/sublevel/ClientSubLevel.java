// Stand-in for Sable: a sub-level as the client has it, mirrored from the server's.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel extends SubLevel {
    private final ClientLevel level;
    private final LevelPlot plot;
    private final Pose3d renderPose = new Pose3d();

    public ClientSubLevel(ClientLevel level, UUID id, LevelPlot plot) {
        super(id);
        this.level = level;
        this.plot = plot;
    }

    @Override public ClientLevel getLevel() { return level; }
    @Override public LevelPlot getPlot() { return plot; }

    /** Where it is drawn this frame. */
    public Pose3dc renderPose() { return renderPose; }

    /** Takes the server's latest state. */
    public void follow(SubLevel server) {
        setName(server.getName());
        logicalPose().set(server.logicalPose());
        renderPose.set(server.logicalPose());
        removed = server.isRemoved();
    }

    /** Gone from the server. */
    public void markRemoved() { removed = true; }
}
