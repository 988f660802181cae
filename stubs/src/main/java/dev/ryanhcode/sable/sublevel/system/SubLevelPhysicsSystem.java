// Stand-in for Sable: a level's physics world, stepped once per game tick, then announced with the post-physics event.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

public class SubLevelPhysicsSystem {
    private static final Map<ServerLevel, SubLevelPhysicsSystem> SYSTEMS = new IdentityHashMap<>();

    private final ServerLevel level;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();
    private final Set<Object> objects = new LinkedHashSet<>();
    private final TicketManager tickets = new TicketManager();
    private boolean paused;

    private SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public static SubLevelPhysicsSystem get(ServerLevel level) {
        return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new);
    }

    public ServerLevel getLevel() { return level; }
    public PhysicsPipeline getPipeline() { return pipeline; }
    public boolean getPaused() { return paused; }
    public TicketManager getTicketManager() { return tickets; }

    /** Other things simulated beside sub-levels (ropes). */
    public void addObject(Object object) { objects.add(object); }
    public void removeObject(Object object) { objects.remove(object); }

    /** Brings the sub-level's pose up to date with its body. */
    public void updatePose(ServerSubLevel sub) {
        pipeline.readPose(sub);
    }

    /** The game loop's physics step for one level. */
    public static void tick(ServerLevel level) {
        SubLevelPhysicsSystem system = SYSTEMS.get(level);
        if (system == null) return;
        ServerSubLevelContainer container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            for (BlockEntitySubLevelActor actor : sub.getPlot().getBlockEntityActors()) {
                actor.sable$tick(sub);
                if (!system.paused) actor.sable$physicsTick(sub, new RigidBodyHandle(system.pipeline, sub), 1.0 / 20);
            }
        }
        // Players standing on a sub-level go where its step takes it.
        Map<ServerPlayer, ServerSubLevel> riders = new IdentityHashMap<>();
        Map<ServerPlayer, org.joml.Vector3d> from = new IdentityHashMap<>();
        for (ServerPlayer player : level.players()) {
            if (dev.ryanhcode.sable.Sable.HELPER.getTrackingOrVehicleSubLevel(player) instanceof ServerSubLevel sub) {
                riders.put(player, sub);
                from.put(player, new org.joml.Vector3d(sub.logicalPose().position()));
            }
        }
        if (!system.paused) system.pipeline.step();
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            system.updatePose(sub);
            // Players in this level within sight of the ship are sent it; those gone from the level drop off.
            sub.getTrackingPlayers().removeIf(id -> !(level.getPlayerByUUID(id) instanceof ServerPlayer));
            for (ServerPlayer player : level.players()) {
                if (player.position().distanceTo(new net.minecraft.world.phys.Vec3(sub.logicalPose().position().x(),
                        player.getY(), sub.logicalPose().position().z())) <= host.Network.VIEW_DISTANCE * 16) {
                    sub.getTrackingPlayers().add(player.getUUID());
                }
            }
        }
        riders.forEach((player, sub) -> {
            org.joml.Vector3d moved = new org.joml.Vector3d(sub.logicalPose().position()).sub(from.get(player));
            player.setPos(player.getX() + moved.x, player.getY() + moved.y, player.getZ() + moved.z);
        });
        NeoForge.EVENT_BUS.post(new ForgeSablePostPhysicsTickEvent(system));
    }

    /** Which objects would have their ground loaded; every chunk is there in this host. */
    public static final class TicketManager {
        public boolean wouldBeLoaded(ServerLevel level, Object object) {
            return level.getChunkSource().hasChunk(0, 0);
        }
    }
}
