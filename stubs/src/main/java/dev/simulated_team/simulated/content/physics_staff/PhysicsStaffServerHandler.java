// Stand-in for Simulated: which sub-levels a physics staff has locked in place, per level.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new IdentityHashMap<>();

    private final Set<UUID> locked = new HashSet<>();

    public static PhysicsStaffServerHandler get(ServerLevel level) {
        return HANDLERS.computeIfAbsent(level, l -> new PhysicsStaffServerHandler());
    }

    public boolean isLocked(SubLevel subLevel) { return locked.contains(subLevel.getUniqueId()); }
}
