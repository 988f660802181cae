// Stand-in for Sable: a block entity that acts on the sub-level it stands on, ticked by it each game tick and physics step.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    default void sable$tick(ServerSubLevel subLevel) {
    }

    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double deltaTime) {
    }
}
