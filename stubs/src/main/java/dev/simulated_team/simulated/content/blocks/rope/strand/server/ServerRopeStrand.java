// Stand-in for Simulated: a rope on the server: its attachments and points.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public class ServerRopeStrand {
    private final List<RopeAttachment> attachments = new ArrayList<>();
    private final List<Vector3d> points = new ArrayList<>();
    private boolean active = true;

    public List<RopeAttachment> getAttachments() { return attachments; }

    /** The rope's points in the world (mutable). */
    public List<Vector3d> getPoints() { return points; }

    public boolean isActive() { return active; }

    /** Brings the points up to date with the simulation; a plain rope has nothing pending. */
    public void updatePose() {
    }
}
