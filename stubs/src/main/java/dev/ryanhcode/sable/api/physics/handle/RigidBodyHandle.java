// Stand-in for Sable: a sub-level's rigid body as its actors see it during a physics step.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public record RigidBodyHandle(PhysicsPipeline pipeline, ServerSubLevel subLevel) {
}
