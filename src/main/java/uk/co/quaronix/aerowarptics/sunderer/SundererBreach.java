package uk.co.quaronix.aerowarptics.sunderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;
import uk.co.quaronix.aerowarptics.gate.RiftGateFrameBlock;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWDamageTypes;
import uk.co.quaronix.aerowarptics.rifting.RiftHop;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.wellhead.CraterPlan;
import uk.co.quaronix.aerowarptics.wellhead.ScarZones;
import uk.co.quaronix.aerowarptics.wellhead.WellheadMeltdown;

/** The tear detonating. */
public final class SundererBreach {

	/** Radius of the rupture's blast, in blocks. */
	public static final double RUPTURE_REACH = 10.0;
	/** Damage dealt at the very centre of the rupture. */
	public static final double RUPTURE_HARM = 14.0;
	/**
	 * Passed to the new fissure's reveal call when the sunderer tears.
	 */
	public static final int REVEALED_FOR = 200;
	/** Range passed to the advancement criteria when the sunderer tears or ruptures. */
	public static final double WITNESS = 32.0;

	private SundererBreach() {}

	/** Breaks the sunderer and opens a fissure at the centre, if there is room for one. */
	public static boolean tear(ServerLevel level, BlockPos sunderer, BlockPos centre) {
		// The effect reads the sunderer's state before it is removed, so the break shows the right
		// block.
		level.levelEvent(2001, sunderer, Block.getId(level.getBlockState(sunderer)));
		level.removeBlock(sunderer, false);
		BlockState there = level.getBlockState(centre);
		// Air or a replaceable block gives way to the fissure; anything else keeps the centre and
		// no fissure forms.
		if (!there.isAir() && !there.canBeReplaced()) {
			Trace.always("rifting", "sunderer at {} tore, but its centre {} was filled in: no fissure",
					Trace.pos(sunderer), Trace.pos(centre));
			return false;
		}
		level.setBlock(centre, AWBlocks.RIFT_FISSURE.get().defaultBlockState(), 3);
		// If the placed block carries no fissure entity, it is left with its defaults.
		if (level.getBlockEntity(centre) instanceof RiftFissureBlockEntity fissure) {
			fissure.conjure(AWConfig.SUNDERER_FISSURE_ESSENCE.get(),
					AWConfig.SUNDERER_UNSETTLED_MINUTES.get() * 1200L);
			fissure.reveal(REVEALED_FOR);
		}
		level.playSound(null, centre, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.2F, 0.5F);
		AWCriteria.sunderer(level, centre, "torn", WITNESS);
		Trace.always("rifting", "sunderer at {} tore a fissure at {}", Trace.pos(sunderer), Trace.pos(centre));
		return true;
	}

	/** Takes a gate frame block at the grip through the sundering, where that is permitted. */
	public static void take(ServerLevel level, BlockPos grip, BlockPos centre) {
		// Unloaded grips are skipped rather than loaded, and blocks in a plot are never taken.
		if (!level.isLoaded(grip) || Holds.inPlot(level, grip)) return;
		if (!(level.getBlockState(grip).getBlock() instanceof RiftGateFrameBlock)) return;
		// An empty result means the grip was refused, so nothing is removed.
		if (WellheadMeltdown.permitted(level, centre, 1.0F, List.of(grip)).isEmpty()) return;
		level.setBlock(grip, Blocks.AIR.defaultBlockState(), 3);
		Trace.always("rifting", "something reached through the sundering at {} and took {}",
				Trace.pos(centre), Trace.pos(grip));
	}

	/** The ring breaking: the frame bursts, a crater may be carved, and nearby life is thrown back. */
	public static void rupture(ServerLevel level, BlockPos sunderer, BlockPos centre, List<BlockPos> frame) {
		int crater = AWConfig.SUNDERER_RUPTURE_CRATER.get();
		List<BlockPos> ring = new ArrayList<>(frame);
		// The sunderer bursts along with its frame; the copy leaves the caller's list unchanged.
		ring.add(sunderer);
		burst(level, centre, ring);
		// Carving the ground is a config choice, and a plot is kept whole.
		if (AWConfig.SUNDERER_RUPTURE_BREAKS_BLOCKS.get() && !Holds.inPlot(level, centre)) {
			carve(level, centre, crater);
		}
		// The scar zone reaches two blocks past the crater, as far as the scarred lining.
		ScarZones.leave(level, centre, crater + 2, AWConfig.SUNDERER_RUPTURE_ZONE_MINUTES.get() * 1200L,
				"sundering");
		throwBack(level, centre);
		level.playSound(null, centre, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 3.0F, 0.4F);
		level.playSound(null, centre, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS, 2.0F, 0.5F);
		AWCriteria.sunderer(level, centre, "ruptured", WITNESS);
		Trace.always("rifting", "sunderer at {} ruptured: crater {} at {}", Trace.pos(sunderer), crater,
				Trace.pos(centre));
	}

	private static void burst(ServerLevel level, BlockPos centre, List<BlockPos> blocks) {
		List<BlockPos> wanted = new ArrayList<>();
		for (BlockPos pos : blocks) {
			// Only loaded, unplotted, non-air blocks are offered for the burst.
			if (level.isLoaded(pos) && !Holds.inPlot(level, pos) && !level.getBlockState(pos).isAir()) wanted.add(pos);
		}
		for (BlockPos pos : WellheadMeltdown.permitted(level, centre, 4.0F, wanted)) {
			BlockState state = level.getBlockState(pos);
			// The break effect is sent while the old state is still known.
			level.levelEvent(2001, pos, Block.getId(state));
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		}
	}

	private static void carve(ServerLevel level, BlockPos centre, int crater) {
		List<BlockPos> wanted = new ArrayList<>();
		for (int[] shell : CraterPlan.shells(crater)) {
			for (int packed : shell) {
				BlockPos pos = centre.offset(CraterPlan.x(packed), CraterPlan.y(packed), CraterPlan.z(packed));
				if (!level.isLoaded(pos) || Holds.inPlot(level, pos)) continue;
				BlockState state = level.getBlockState(pos);
				// Blocks with a block entity are never carved.
				if (!state.isAir() && WellheadMeltdown.mayTake(level, pos, state)
						&& level.getBlockEntity(pos) == null) wanted.add(pos);
			}
		}
		for (BlockPos pos : WellheadMeltdown.permitted(level, centre, crater, wanted)) {
			// Flag 3 sends the change to clients along with neighbour and shape updates.
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
		}
		// The solid blocks lining the crater turn to scarred stone.
		List<BlockPos> wall = new ArrayList<>();
		for (int packed : CraterPlan.lining(crater)) {
			BlockPos pos = centre.offset(CraterPlan.x(packed), CraterPlan.y(packed), CraterPlan.z(packed));
			if (!level.isLoaded(pos) || Holds.inPlot(level, pos)) continue;
			BlockState state = level.getBlockState(pos);
			// Only blocks that render solid become lining.
			if (state.isSolidRender(level, pos) && WellheadMeltdown.mayTake(level, pos, state)
					&& level.getBlockEntity(pos) == null) wall.add(pos);
		}
		// The lining reaches two blocks past the hole.
		for (BlockPos pos : WellheadMeltdown.permitted(level, centre, crater + 2.0F, wall)) {
			level.setBlock(pos, AWBlocks.SCARRED_STONE.get().defaultBlockState(), 18);
		}
		// The blocks were set without neighbour updates; send them now.
		for (BlockPos pos : wall) {
			level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
		}
	}

	/** Hurts and flings living things within reach of the rupture, harder the nearer they are. */
	private static void throwBack(ServerLevel level, BlockPos centre) {
		Vec3 middle = Vec3.atCenterOf(centre);
		// The box is a cube; the distance check below trims it to a sphere.
		AABB reach = new AABB(middle, middle).inflate(RUPTURE_REACH);
		for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, reach,
				entity -> entity.isAlive() && !(entity instanceof ArmorStand))) {
			double distance = living.position().distanceTo(middle);
			if (distance >= RUPTURE_REACH) continue;
			// Nearness is 1 at the centre and 0 at the edge. Harm falls off with its square: 5
			// blocks out gives 14 × 0.25 = 3.5.
			double near = 1.0 - distance / RUPTURE_REACH;
			living.hurt(AWDamageTypes.sundering(level, middle), (float) (RUPTURE_HARM * near * near));
			// Standing straight on the centre there is no direction away from it: up.
			Vec3 away = living.position().subtract(middle);
			Vec3 push = away.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : away.normalize();
			// The sideways shove is up to 1.4 and the lift is 0.4 to 0.8, both scaled by nearness.
			living.push(push.x * 1.4 * near, 0.4 + 0.4 * near, push.z * 1.4 * near);
			// Marking the entity makes the server send its new velocity to clients.
			living.hurtMarked = true;
			// Those close to the centre may be hopped through the rift.
			if (near > 0.5 && RiftHop.mayHop(living)) RiftHop.hop(level, living, 8);
		}
	}

	/**
	 * The ring's pull: drags nearby entities toward the opening, swallows items that reach it,
	 * and hurts living things inside the opening once a second.
	 */
	public static void strain(ServerLevel level, SundererRing.Ring ring, double pull, long tick) {
		if (pull <= 0.0) return;
		Vec3 middle = ring.shape().centre();
		// Reach is six blocks past the ring's larger half-extent.
		double reach = 6.0
				+ Math.max(ring.shape().halfWidth(), ring.shape().halfHeight());
		AABB around = new AABB(middle, middle).inflate(reach);
		for (var entity : level.getEntities((Entity) null, around,
				candidate -> candidate.isAlive() && !(candidate instanceof ArmorStand)
						&& !candidate.isSpectator())) {
			// Measured from mid-body, so the pull aims the body's centre at the opening.
			Vec3 to = middle.subtract(entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0));
			double distance = to.length();
			// Entities at the very centre are skipped; dividing by that distance below would blow
			// up.
			if (distance > reach || distance < 1.0e-3) continue;
			boolean inOpening = ring.shape().contains(entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0))
					&& Math.abs(ring.shape().distanceToPlane(entity.position())) < 0.8;
			// Items are swallowed rather than pulled once they reach the opening or come within a
			// block of its centre.
			if (entity instanceof ItemEntity item && (inOpening || distance < 1.0)) {
				level.sendParticles(ParticleTypes.REVERSE_PORTAL, item.getX(), item.getY(),
						item.getZ(), 6, 0.1, 0.1, 0.1, 0.02);
				item.discard();
				continue;
			}
			// At full pull, halfway out, strength is 0.04 × 0.5 = 0.02 per call.
			double strength = 0.04 * pull * (1.0 - distance / reach);
			// Vertical pull is halved.
			entity.push(to.x / distance * strength, to.y / distance * strength * 0.5, to.z / distance * strength);
			entity.hurtMarked = true;
			// Hurts once every 20 ticks, so this relies on being called each tick.
			if (inOpening && tick % 20L == 0L && entity instanceof LivingEntity living) {
				living.hurt(AWDamageTypes.sundering(level, middle), 2.0F);
				if (RiftHop.mayHop(living)) RiftHop.hop(level, living, 4);
			}
		}
	}

}
