// Stand-in for Simulated: one point of a rope as the client draws it, with its past positions.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public class ClientRopePoint {
    private final Vector3d position = new Vector3d();
    private final Vector3d previousPosition = new Vector3d();
    private final List<Snapshot> snapshots = new ArrayList<>();

    public Vector3d position() { return position; }
    public Vector3d previousPosition() { return previousPosition; }
    public List<Snapshot> snapshots() { return snapshots; }

    public record Snapshot(Vector3d position) {
    }
}
