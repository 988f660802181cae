// Stand-in for Sable: the mixin interface a living entity gets, holding the motion it inherits from a sub-level.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import org.joml.Vector3d;

public interface LivingEntityMovementExtension {
    Vector3d sable$getInheritedVelocity();
}
