// Stand-in for Simulated: a rope on the client.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public class ClientRopeStrand {
    /** The block the rope starts on, if it is tied to one. */
    @Nullable public BlockPos startAttachment;
    private final List<ClientRopePoint> points = new ArrayList<>();

    public List<ClientRopePoint> getPoints() { return points; }
}
