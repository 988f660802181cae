/*
 * Keeps a saved list of running meltdowns for each server level, starts them through begin, and
 * advances each by one step on every post level tick while its centre is loaded. Each meltdown
 * maps its elapsed ticks to a choreography beat and runs that beat's work: breaking the wellhead
 * shell and striking lightning, lifting and pulling blocks and entities, holding debris still,
 * detonating and carving the crater shell by shell, then lining, settling, veining and raining
 * fallout. The carve, lining and settle cursors and the last blast radius are written to the save,
 * so a reloaded meltdown resumes where it stopped. Debris, pending booms and the strike, rain and
 * throw counters live only in memory. A meltdown is removed once its tick reports it is over, and
 * CraterPlan.forget is called when the list becomes empty.
 */
package uk.co.quaronix.aerowarptics.wellhead;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.collapse.CollapseChoreography;
import uk.co.quaronix.aerowarptics.collapse.CradleRing;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.network.ClientboundMeltdownCuePacket;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock;
import uk.co.quaronix.aerowarptics.trace.Trace;

/// The wellhead meltdowns running in a level, ticked every level tick and saved with the level. Each one plays its beats in turn (breach, swell, hush, detonation, fallout) and, unless dry or barred from breaking blocks, carves the crater planned by {@link CraterPlan}.
@EventBusSubscriber(modid = "aerowarptics")
public class Meltdowns extends SavedData {

    /// How far the pull reaches, as a multiple of the crater radius.
    private static final double PULL_REACH = 3.0D;

    /// How far out, as a multiple of the crater radius, a meltdown holds and scars the ground.
    static final double OUTER_REACH = 1.35D;

    /// Blocks a tick the boom travels to distant players.
    private static final double RING_SPEED = 2.5D;

    /**
     * Key under which the list is kept in the level's data storage; meltdowns saved under a
     * different key would not be found by get.
     */
    private static final String FILE_ID = "aerowarptics_meltdowns";

    /**
     * In start order. Only onLevelTick removes entries, and begin keeps two entries from sharing a
     * centre.
     */
    private final List<Meltdown> running = new ArrayList<>();

    /**
     * Returns the level's single instance, either read back through load or created empty by the
     * constructor; no data-fixer type is given to the factory.
     */
    public static Meltdowns get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(Meltdowns::new, Meltdowns::load, null), FILE_ID);
    }

    /// Starts a meltdown at the centre unless one is already running there.
    public static void begin(ServerLevel level, BlockPos centre, WellheadTier tier, int frameRadius, boolean dry) {
        // The duplicate check compares exact centres only, so a second begin at the same centre is
        // ignored even with another tier, while nearby centres may overlap.
        Meltdowns data = get(level);
        for (Meltdown meltdown : data.running) {
            if (meltdown.centre.equals(centre)) return;
        }
        // The tier's configured radius is capped at 61, the same cap load applies; for example a
        // configured 80 becomes 61.
        int crater = Math.min(61, AWConfig.WELLHEAD_CRATER.get(tier).get());
        // Elapsed starts at 0. The seed is drawn once here and saved, so the island plan stays the
        // same after a reload.
        Meltdown meltdown = new Meltdown(centre.immutable(), tier, frameRadius, crater,
                AWConfig.WELLHEAD_MELTDOWN_TICKS.get(), 0, dry, level.getRandom().nextLong());
        data.running.add(meltdown);
        data.setDirty();
        Trace.always("wellhead", "meltdown begun at {} ({}{}): crater of radius {} ({} blocks) in {} ticks",
                Trace.pos(centre), tier.getSerializedName(), dry ? ", dry" : "",
                crater, CraterPlan.blocks(crater), meltdown.length);
        level.playSound(null, centre, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.BLOCKS, 8.0F, 0.5F);
        // Sends the cue at once, so nearby clients start their effects without waiting for the
        // first twentieth tick.
        meltdown.tell(level);
    }

    /// Whether the position lies within the outer reach of a running meltdown that is not dry.
    public static boolean over(ServerLevel level, BlockPos pos) {
        // Dry meltdowns never count. Squared distances are compared; for a crater of 20 the reach
        // is 27, and a position 27 blocks along x gives 729 <= 729, so it is over.
        for (Meltdown meltdown : get(level).running) {
            double reach = meltdown.crater * OUTER_REACH;
            if (!meltdown.dry && meltdown.centre.distSqr(pos) <= reach * reach) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels fire this event too and are skipped.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Meltdowns data = get(level);
        // Returning here also means CraterPlan.forget runs only on the tick in which the last
        // meltdown finished, not on every idle tick.
        if (data.running.isEmpty()) return;
        // The iterator lets a finished meltdown be removed mid-loop without a concurrent
        // modification error.
        Iterator<Meltdown> it = data.running.iterator();
        while (it.hasNext()) {
            Meltdown meltdown = it.next();
            // A meltdown on unloaded ground waits until its centre loads again.
            if (!level.isLoaded(meltdown.centre)) continue;
            // tick returns true only from the OVER beat, after its final work has run.
            if (meltdown.tick(level)) it.remove();
            // Saved every tick a meltdown runs.
            data.setDirty();
        }
        if (data.running.isEmpty()) CraterPlan.forget();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the fields below are written; debris, booms, the planned islands and lining, and
        // the strike, rain and throw counters start afresh after a reload.
        ListTag list = new ListTag();
        for (Meltdown meltdown : running) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Centre", meltdown.centre.asLong());
            // Stored as an ordinal, so reordering WellheadTier would change which tier a saved
            // meltdown loads with.
            entry.putInt("Tier", meltdown.tier.ordinal());
            entry.putInt("Frame", meltdown.frame);
            entry.putInt("Crater", meltdown.crater);
            entry.putInt("Length", meltdown.length);
            entry.putInt("Elapsed", meltdown.elapsed);
            entry.putBoolean("Dry", meltdown.dry);
            entry.putLong("Seed", meltdown.seed);
            entry.putInt("Shell", meltdown.shell);
            entry.putInt("ShellAt", meltdown.shellAt);
            entry.putInt("Lined", meltdown.lined);
            entry.putInt("Settled", meltdown.settled);
            entry.putBoolean("Veined", meltdown.veined);
            entry.putDouble("Ring", meltdown.ringBefore);
            list.add(entry);
        }
        tag.put("Running", list);
        return tag;
    }

    private static Meltdowns load(CompoundTag tag, HolderLookup.Provider registries) {
        Meltdowns data = new Meltdowns();
        // A missing or wrongly typed list reads as empty, giving a level with no running
        // meltdowns.
        ListTag list = tag.getList("Running", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Every number read back is clamped: the tier index into the enum's range, frame to
            // 1..MAX_RADIUS, crater to 1..61, length to at least 20 and elapsed to at least 0. A
            // saved length of 5 becomes 20, which also keeps progress from dividing by zero.
            WellheadTier[] tiers = WellheadTier.values();
            Meltdown meltdown = new Meltdown(
                    BlockPos.of(entry.getLong("Centre")),
                    tiers[Math.max(0, Math.min(tiers.length - 1, entry.getInt("Tier")))],
                    Math.max(1, Math.min(WellheadStructure.MAX_RADIUS, entry.getInt("Frame"))),
                    Math.max(1, Math.min(61, entry.getInt("Crater"))),
                    Math.max(20, entry.getInt("Length")), Math.max(0, entry.getInt("Elapsed")),
                    entry.getBoolean("Dry"), entry.getLong("Seed"));
            // The cursors are clamped at zero; carve, line and settle compare them against their
            // array lengths, so a negative index never reaches an array.
            meltdown.shell = Math.max(0, entry.getInt("Shell"));
            meltdown.shellAt = Math.max(0, entry.getInt("ShellAt"));
            meltdown.lined = Math.max(0, entry.getInt("Lined"));
            meltdown.settled = Math.max(0, entry.getInt("Settled"));
            meltdown.veined = entry.getBoolean("Veined");
            // Restores the last blast radius so wave does not blast the same band again after a
            // reload.
            meltdown.ringBefore = entry.getDouble("Ring");
            data.running.add(meltdown);
        }
        return data;
    }

    /**
     * One meltdown's fixed plan (centre, tier, frame radius, crater radius, length, dry flag,
     * seed) plus its progress cursors and in-memory helpers.
     */
    private static final class Meltdown {
        private final BlockPos centre;
        private final WellheadTier tier;
        /**
         * Frame radius, passed to WellheadStructure.shell to find the frame's blocks.
         */
        private final int frame;
        /**
         * Crater radius in blocks; the carve runs through shells 0 to this value inclusive.
         */
        private final int crater;
        /// Ticks the whole meltdown lasts.
        private final int length;
        private final boolean dry;
        /// Seeds the crater's island plan.
        private final long seed;

        /**
         * Ticks run so far; progress divides it by length.
         */
        private int elapsed;
        /// The carve's cursor: the shell it is in and how far into that shell.
        private int shell;
        private int shellAt;
        /// How far the lining and the settling of the crater wall have got.
        private int lined;
        private int settled;
        /**
         * Set once veins have been laid, and saved, so veins are drawn at most once per meltdown.
         */
        private boolean veined;

        // Not saved.
        private final List<FallingBlockEntity> debris = new ArrayList<>();
        /// {player, tick} pairs for booms still on their way.
        private final List<Object[]> booms = new ArrayList<>();
        /// Planned on first use from the seed.
        private List<int[]> islands;
        /**
         * Packed offsets from CraterPlan.lining, walked by the lined cursor.
         */
        private int[] lining; // planned on first use
        /**
         * Index into the current list of switched-on stabilisers; not saved, so after a reload
         * strikes begin again from the first.
         */
        private int strikes;
        /**
         * Fallout blocks dropped so far, capped at twice the crater radius.
         */
        private int rained;
        /**
         * Rim blocks thrown by carve, capped by mostDebris.
         */
        private int thrown;
        // the last radius blown, saved, so each ring edge is struck exactly once.
        private double ringBefore;
        /**
         * Only the fixed fields and elapsed are set here; load fills the cursors afterwards.
         */
        private Meltdown(BlockPos centre, WellheadTier tier, int frame, int crater, int length, int elapsed,
                         boolean dry, long seed) {
            this.centre = centre;
            this.tier = tier;
            this.frame = frame;
            this.crater = crater;
            this.length = length;
            this.elapsed = elapsed;
            this.dry = dry;
            this.seed = seed;
        }

        /**
         * Clamped to 1 so later beats see a finished value once elapsed passes length; for length
         * 400 and elapsed 100 it is 0.25.
         */
        private double progress() {
            return Math.min(1.0D, (double) elapsed / length);
        }

        /**
         * Planned lazily and cached. The island count is 5 plus 4 per tier ordinal, with 3 more
         * for tier III; ordinal 1 gives 9.
         */
        private List<int[]> islands() {
            if (islands == null) {
                islands = CraterPlan.islands(
                        seed, crater, 5 + 4 * tier.ordinal() + (tier == WellheadTier.III ? 3 : 0));
            }
            return islands;
        }

        /// Falling pieces allowed at once, scaled by tier.
        private int mostDebris() {
            // The configured cap times the tier's ordinal plus one; a configured 8 at ordinal 2
            // allows 24 pieces.
            int tierSteps = tier.ordinal() + 1;
            return AWConfig.WELLHEAD_DEBRIS.get() * tierSteps;
        }

        /**
         * The cue carries elapsed, so clients can place themselves in the meltdown. The cast makes
         * the range be squared in double arithmetic, so a large configured range cannot overflow
         * an int.
         */
        private void tell(ServerLevel level) {
            int range = AWConfig.WELLHEAD_SPECTACLE_RANGE.get();
            var cue = new ClientboundMeltdownCuePacket(
                    centre, crater, frame, length, elapsed, range, dry);
            for (ServerPlayer player : level.players()) {
                if (player.blockPosition().distSqr(centre) <= (double) range * range) {
                    PacketDistributor.sendToPlayer(player, cue);
                }
            }
        }

        /// @return true once the meltdown is over
        private boolean tick(ServerLevel level) {
            // Blocks only break when the meltdown is not dry, the config allows it and the centre is outside a plot.
            boolean breaks = !dry
                    && AWConfig.WELLHEAD_MELTDOWN_BREAKS_BLOCKS.get() && !Holds.inPlot(level, centre);
            // Runs on tick 0 and every hundredth tick after. The radius is in chunks: crater 30
            // gives ceil(40.5 / 16) + 1 = 4.
            if (!dry && elapsed % 100 == 0) Holds.holdGround(level, centre, (int)Math.ceil(crater * OUTER_REACH / 16.0D) + 1);
            // The beat is read both before and after elapsed advances, so entered differs from
            // beat exactly on the tick a new beat starts; the one-off work in SWELL and DETONATION
            // depends on that.
            MeltdownChoreography.Beat entered = MeltdownChoreography.Beat.at(progress());
            elapsed++;
            double progress = progress();
            MeltdownChoreography.Beat beat = MeltdownChoreography.Beat.at(progress);
            // Clients are resynced every twentieth tick and on each beat change.
            if (elapsed % 20 == 0 || beat != entered) tell(level);
            RandomSource rng = level.getRandom();
            // Pending booms are played before this tick's beat work, so booms queued at detonation
            // go on playing through fallout.
            booms(level);
            switch (beat) {
                case BREACH -> {
                    if (breaks) breach(level, rng);
                    if (!dry) strike(level);
                }
                case SWELL -> {
                    // The roar and frame clearing happen only on the tick SWELL follows BREACH.
                    if (entered == MeltdownChoreography.Beat.BREACH) {
                        level.playSound(null, centre, SoundEvents.WARDEN_ROAR, SoundSource.BLOCKS, 10.0F, 0.5F);
                        // Whatever is left of the frame goes at once.
                        if (breaks) clearFrame(level);
                    }
                    if (breaks) peel(level, rng, progress);
                    if (!dry) draw(level, progress);
                }
                case HUSH -> hang();
                case DETONATION -> {
                    // detonate runs once, on the first DETONATION tick, whichever beat came
                    // before.
                    if (entered != MeltdownChoreography.Beat.DETONATION) detonate(level, breaks);
                    if (!dry) wave(level, progress);
                    // The target shell grows with the carve curve; a curve value of 0.5 with
                    // crater 20 lets the cursor reach shell 10.
                    if (breaks) carve(level, (int) Math.floor(MeltdownChoreography.carve(progress) * crater), rng);
                }
                case FALLOUT -> {
                    if (!dry) wave(level, progress);
                    if (breaks) {
                        // Short-circuit order: lining starts only after carve returns true,
                        // settling only after lining is done, and veins are laid once after all
                        // three.
                        if (carve(level, crater, rng) && line(level) && settle(level) && !veined) {
                            veined = true;
                            veins(level, rng);
                        }
                        fallout(level, rng);
                    }
                }
                case OVER -> {
                    if (breaks) {
                        // Finish the carve, the lining and the settling before the meltdown ends.
                        while (!carve(level, crater, rng) || !line(level) || !settle(level)) {}
                    }
                    // Scar zones cover the outer reach rounded up; crater 20 gives 27.
                    if (!dry) ScarZones.leave(level, centre, (int)Math.ceil(crater * OUTER_REACH), tier);
                    Trace.always("wellhead", "meltdown at {} over{}", Trace.pos(centre), dry ? " (dry)" : "");
                    return true;
                }
                default -> {
                }
            }
            return false;
        }

        /**
         * Breaks up to a thirtieth of the frame shell each tick, throwing each broken piece
         * outward under gravity.
         */
        private void breach(ServerLevel level, RandomSource rng) {
            // At most a thirtieth of the shell a tick, glass first, then casing and collar.
            List<Vec3i> shell = WellheadStructure.shell(frame);
            // At least one block a tick; a 90-block shell allows 3.
            int most = Math.max(1, shell.size() / 30);
            int done = 0;
            // Pass 0 takes only glass; pass 1, for casing and collar blocks, runs only when fewer
            // than the tick's allowance of glass was found.
            for (int pass = 0; pass < 2 && done < most; pass++) {
                for (int index = 0; index < shell.size() && done < most; index++) {
                    // Scatters the picks around the shell and shifts them each tick; with 90
                    // offsets at elapsed 5, indices 0 and 1 visit entries 65 and 72.
                    Vec3i offset = shell.get((index * 7 + elapsed * 13) % shell.size());
                    BlockPos pos = centre.offset(offset);
                    BlockState state = level.getBlockState(pos);
                    boolean glass = state.is(AWBlocks.WARP_GLASS.get());
                    boolean taken = pass == 0
                            ? glass
                            : state.is(AWBlocks.RIFT_CASING.get()) || state.getBlock() instanceof RiftCollarBlock;
                    if (!taken) continue;
                    done++;
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    level.playSound(null, pos,
                            glass ? SoundEvents.GLASS_BREAK : SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                            SoundSource.BLOCKS, 3.0F, 0.5F + rng.nextFloat() * 0.5F);
                    level.sendParticles(ParticleTypes.EXPLOSION, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                    // Outward from the centre with an upward bias of 0.6, at a speed between 0.9
                    // and 1.5; these pieces are not kept, so they fall and are not pulled.
                    Vec3 out = new Vec3(offset.getX(), offset.getY() + 0.6D, offset.getZ())
                            .normalize().scale(0.9D + rng.nextDouble() * 0.6D);
                    throwPiece(level, pos, state, out, false);
                }
            }
        }

        /**
         * Removes whatever glass, casing or collar remains in the shell in one go, with no
         * throwing, sound or particles.
         */
        private void clearFrame(ServerLevel level) {
            for (Vec3i offset : WellheadStructure.shell(frame)) {
                BlockPos pos = centre.offset(offset);
                BlockState state = level.getBlockState(pos);
                if (!state.is(AWBlocks.WARP_GLASS.get()) && !state.is(AWBlocks.RIFT_CASING.get())
                        && !(state.getBlock() instanceof RiftCollarBlock)) continue;
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }

        /**
         * Acts on every sixth tick. The stabiliser list is rebuilt each time from those switched
         * on now, and strikes indexes into it until it reaches the list's size.
         */
        private void strike(ServerLevel level) {
            if (elapsed % 6 != 0) return;
            int reach = AWConfig.WELLHEAD_STABILISER_REACH.get();
            List<int[]> cage = CradleRing.stabilisers(reach,
                    (x, y, z) -> SpatialStabiliserBlock.switchedOn(level.getBlockState(centre.offset(x, y, z))));
            if (strikes >= cage.size()) return;
            int[] offset = cage.get(strikes++);
            // One bolt a strike, just above the next switched-on stabiliser.
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            // create can return null, in which case this strike is skipped without advancing
            // again.
            if (bolt == null) return;
            bolt.moveTo(Vec3.atBottomCenterOf(centre.offset(offset[0], offset[1] + 1, offset[2])));
            // Visual-only bolts neither set fire nor hurt entities.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }

        private void peel(ServerLevel level, RandomSource rng, double progress) {
            // The reach never falls below frame + 2, so the first lifts clear the frame even while
            // the peel curve is small.
            double reach = Math.max(frame + 2.0D, MeltdownChoreography.peel(progress) * crater);
            // Lifts random surface blocks within the growing reach.
            for (int tried = 0; tried < 10 + crater; tried++) {
                // The fourth root pushes picks toward the edge; a draw of 0.0625 lands halfway
                // out.
                double out = reach * Math.sqrt(Math.sqrt(rng.nextDouble()));
                double angle = rng.nextDouble() * Math.PI * 2.0D;
                int x = centre.getX() + (int) Math.round(Math.cos(angle) * out);
                int z = centre.getZ() + (int) Math.round(Math.sin(angle) * out);
                if (!level.isLoaded(new BlockPos(x, centre.getY(), z))) continue;
                // WORLD_SURFACE height minus one is the topmost non-air block in the column.
                BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
                Vec3i offset = pos.subtract(centre);
                // The centre, positions outside build height and positions outside the planned
                // crater are left alone.
                if (pos.equals(centre) || level.isOutsideBuildHeight(pos)
                        || !CraterPlan.within(offset.getX(), offset.getY(), offset.getZ(), crater)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || !WellheadMeltdown.mayTake(level, pos, state)) continue;
                // An empty result means the position may not be changed.
                if (permitted(level, List.of(pos)).isEmpty()) continue;

                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // Dead pieces are pruned first so the cap counts only live debris.
                debris.removeIf(piece -> !piece.isAlive());
                // Over the cap, or for blocks with block entities or fluids, the block is still
                // removed but only particles are shown.
                if (debris.size() < mostDebris() && !state.hasBlockEntity() && state.getFluidState().isEmpty()) {
                    // A slight upward drift; kept pieces float without gravity and draw steers
                    // them.
                    throwPiece(level, pos, state, new Vec3(0.0D, 0.35D, 0.0D), true);
                } else {
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            6, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }

        /// @param kept whether the piece floats without gravity and is tracked for the pull
        private FallingBlockEntity throwPiece(ServerLevel level, BlockPos pos, BlockState state, Vec3 velocity, boolean kept) {
            // Blocks with block entities and collar blocks are never thrown.
            if (state.hasBlockEntity() || state.getBlock() instanceof RiftCollarBlock) return null;
            FallingBlockEntity piece = FallingBlockEntity.fall(level, pos, state);
            // No item on landing and no damage to entities; hurtMarked makes the server send the
            // new velocity to clients.
            piece.dropItem = false;
            piece.setHurtsEntities(0.0F, 0);
            piece.setDeltaMovement(velocity);
            piece.hurtMarked = true;
            if (kept) {
                piece.setNoGravity(true);
                debris.add(piece);
            }
            return piece;
        }

        /**
         * Steers kept debris into a spiral toward the centre and drags nearby non-player entities
         * inward.
         */
        private void draw(ServerLevel level, double progress) {
            Vec3 point = Vec3.atCenterOf(centre);
            double strength = MeltdownChoreography.pull(progress);
            double tear = MeltdownChoreography.tear(progress, crater);

            Iterator<FallingBlockEntity> it = debris.iterator();
            while (it.hasNext()) {
                FallingBlockEntity piece = it.next();
                if (!piece.isAlive()) {
                    it.remove();
                    continue;
                }
                Vec3 to = point.subtract(piece.position());
                double distance = to.length();
                // Pieces inside 0.9 of the tear radius, or within 1.5 blocks, are discarded and
                // dropped from the list.
                if (distance < Math.max(1.5D, tear * 0.9D)) {
                    piece.discard();
                    it.remove();
                    continue;
                }
                Vec3 in = to.scale(1.0D / distance);
                // The unit vector toward the centre turned ninety degrees in the horizontal plane,
                // so the sideways term makes pieces circle while falling in.
                Vec3 round = new Vec3(-in.z, 0.0D, in.x);
                double near = 1.0D - CollapseChoreography.span(distance, tear, crater);
                // The inward speed runs from 0.18 up to 0.63 as the pull strength rises; the swirl
                // grows by up to 0.35 as the span value falls.
                piece.setDeltaMovement(in.scale(0.18D + 0.45D * strength).add(round.scale(0.25D + 0.35D * near)));
                piece.hurtMarked = true;
            }

            // Entities up to three crater radii away are pulled; players, falling blocks, dead
            // entities and passengers are left out.
            double range = crater * PULL_REACH;
            for (Entity entity : level.getEntities((Entity) null, new AABB(centre).inflate(range),
                    e -> !(e instanceof Player) && !(e instanceof FallingBlockEntity)
                            && e.isAlive() && !e.isPassenger())) {
                Vec3 to = point.subtract(entity.position());
                // Fall-off uses horizontal distance, while swallowing items uses the full
                // distance.
                double across = Math.sqrt(to.x * to.x + to.z * to.z);
                // Items that reach the tear are swallowed.
                if (entity instanceof ItemEntity && to.length() < tear + 1.0D) {
                    entity.discard();
                    continue;
                }
                double reach = 1.0D - CollapseChoreography.span(across, tear, range);
                if (reach <= 0.0D) continue;
                Vec3 motion = entity.getDeltaMovement();
                double[] now = CollapseChoreography.pulled(motion.x, motion.z, to.x, to.z, 0.14D * strength * reach, 0.9D);
                // Adds a lift of 0.05 times strength times reach squared; strength 1 at reach 0.5
                // gives 0.0125 a tick.
                entity.setDeltaMovement(now[0], motion.y + 0.05D * strength * reach * reach, now[1]);
                entity.hurtMarked = true;
            }
        }

        /// Holds the kept debris still.
        private void hang() {
            // Zeroes the velocity of each live kept piece on every HUSH tick; hurtMarked sends the
            // stop to clients.
            for (FallingBlockEntity piece : debris) {
                if (piece.isAlive()) {
                    piece.setDeltaMovement(Vec3.ZERO);
                    piece.hurtMarked = true;
                }
            }
        }

        private void detonate(ServerLevel level, boolean breaks) {
            // Every kept piece is discarded, so no floating debris outlasts the detonation.
            for (FallingBlockEntity piece : debris) piece.discard();
            debris.clear();
            if (!dry) {
                // The fissure is consumed before its block is replaced by the wound.
                if (level.getBlockEntity(centre) instanceof RiftFissureBlockEntity fissure) fissure.consume();
                // The wound replaces the centre.
                level.setBlock(centre, AWBlocks.RIFT_WOUND.get().defaultBlockState(), Block.UPDATE_ALL);
                SpatialWaveDetectorBlockEntity.announce(level, new AABB(centre).inflate(crater));
                // The radius is at least 128; crater 40 gives 160.
                AWCriteria.wellhead(level, centre, "meltdown", Math.max(128.0D, crater * 4.0D));
            }
            // Islands are turned to scarred stone before any carving, and carve skips island
            // positions, so they stay standing.
            if (breaks) islands(level);
            // Players in range hear the boom once it has travelled to them.
            int range = AWConfig.WELLHEAD_SPECTACLE_RANGE.get();
            for (ServerPlayer player : level.players()) {
                double distance = Math.sqrt(player.blockPosition().distSqr(centre));
                // Each boom's due tick is delayed by distance over RING_SPEED; a player 100 blocks
                // away hears it 40 ticks later. Players beyond one and a half times the range get
                // none.
                if (distance <= range * 1.5D) booms.add(new Object[]{player.getUUID(), elapsed + (int) (distance / RING_SPEED)});
            }
            // Starts the wave from radius 0.
            ringBefore = 0.0D;
            Trace.always("wellhead", "meltdown at {} detonated{}", Trace.pos(centre), dry ? " (dry)" : "");
        }

        /// Plays each boom that has reached its player, quieter the farther away they are.
        private void booms(ServerLevel level) {
            Iterator<Object[]> it = booms.iterator();
            while (it.hasNext()) {
                Object[] boom = it.next();
                // Booms not yet due stay queued for a later tick.
                if ((int) boom[1] > elapsed) continue;
                it.remove();
                // A player who has left the level loses the boom.
                if (!(level.getPlayerByUUID((UUID) boom[0]) instanceof ServerPlayer player)) continue;
                // Loudness falls from near 1 at the crater edge toward 0 at one and a half times
                // the range; the explosion and thunder keep a floor of 0.4, the sonic boom has
                // none.
                float near = (float) (1.0D - CollapseChoreography.span(
                        Math.sqrt(player.blockPosition().distSqr(centre)), crater,
                        AWConfig.WELLHEAD_SPECTACLE_RANGE.get() * 1.5D));
                heard(player, SoundEvents.GENERIC_EXPLODE.value(), 0.4F + 3.6F * near, 0.45F);
                heard(player, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4F + 3.6F * near, 0.5F);
                heard(player, SoundEvents.WARDEN_SONIC_BOOM, 3.0F * near, 0.6F);
            }
        }

        /// Plays the sound to the player alone, unless it would be inaudible.
        private static void heard(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
            // Near-silent sounds are skipped rather than sent.
            if (volume > 0.01F) player.playNotifySound(sound, SoundSource.BLOCKS, volume, pitch);
        }

        private void wave(ServerLevel level, double progress) {
            // Blasts only the band between the last radius and the new one; with crater 20, ring
            // values 0.30 then 0.35 blast from 6 to 7 blocks. The blast's reach is twice the
            // crater.
            double now = MeltdownChoreography.ring(progress) * crater;
            if (now > ringBefore) {
                WellheadMeltdown.blast(level, centre, ringBefore, now, crater * 2.0D, tier);
                ringBefore = now;
            }
        }

        /**
         * Scans a cube of side 2 * size + 1 around each island centre and keeps only points
         * CraterPlan.inIsland accepts and that are solid ground.
         */
        private void islands(ServerLevel level) {
            for (int[] island : islands()) {
                int size = island[3];
                for (int x = -size; x <= size; x++) {
                    for (int y = -size; y <= size; y++) {
                        for (int z = -size; z <= size; z++) {
                            int ox = island[0] + x;
                            int oy = island[1] + y;
                            int oz = island[2] + z;
                            BlockPos pos = centre.offset(ox, oy, oz);
                            // Air, block entities and non-full blocks are skipped, so islands
                            // appear only where there is ground to turn.
                            if (!CraterPlan.inIsland(ox, oy, oz, islands) || !ground(level, pos)) continue;
                            level.setBlock(pos, AWBlocks.SCARRED_STONE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }

        /**
         * Solid, full-collision, loaded ground without a block entity that
         * WellheadMeltdown.mayTake allows.
         */
        private boolean ground(ServerLevel level, BlockPos pos) {
            if (level.isOutsideBuildHeight(pos) || !level.isLoaded(pos)) return false;
            BlockState on = level.getBlockState(pos);
            return !on.isAir()
                    && !on.hasBlockEntity()
                    && on.isCollisionShapeFullBlock(level, pos)
                    && WellheadMeltdown.mayTake(level, pos, on);
        }

        /// Carves one budget's worth of the planned shells, up to the target shell. Returns whether the whole crater is carved.
        private boolean carve(ServerLevel level, int target, RandomSource rng) {
            // The budget counts every offset visited, including skipped ones, so each call does
            // bounded work however many blocks are air.
            int[][] shells = CraterPlan.shells(crater);
            int budget = AWConfig.WELLHEAD_CARVE_BUDGET.get();
            List<BlockPos> wanted = new ArrayList<>();
            // The cursor may not pass the target shell, nor the crater radius.
            while (shell <= Math.min(target, crater) && budget > 0) {
                int[] offsets = shells[shell];
                while (shellAt < offsets.length && budget > 0) {
                    int packed = offsets[shellAt++];
                    budget--;
                    int x = CraterPlan.x(packed);
                    int y = CraterPlan.y(packed);
                    int z = CraterPlan.z(packed);
                    BlockPos pos = centre.offset(x, y, z);
                    if (level.isOutsideBuildHeight(pos) || !level.isLoaded(pos)) continue;
                    if (CraterPlan.inIsland(x, y, z, islands())) continue; // islands are left standing
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !WellheadMeltdown.mayTake(level, pos, state)) continue;
                    wanted.add(pos);
                }
                // The shell advances only once all its offsets are visited; otherwise shellAt is
                // where the next call resumes.
                if (shellAt >= offsets.length) {
                    shell++;
                    shellAt = 0;
                }
            }
            // Near the rim, some blocks are thrown outward instead of removed.
            boolean rim = shell >= crater - 1;
            // All positions this call gathered are filtered together in one call.
            for (BlockPos pos : permitted(level, wanted)) {
                // At the rim, one in ten removed blocks at or above two below the centre is thrown
                // instead, while thrown stays under the debris cap.
                if (rim && thrown < mostDebris() && pos.getY() >= centre.getY() - 2 && rng.nextInt(10) == 0) {
                    BlockState state = level.getBlockState(pos);
                    // Horizontal direction only; the lift is added separately when thrown.
                    Vec3 out = Vec3.atCenterOf(pos).subtract(Vec3.atCenterOf(centre)).multiply(1.0D, 0.0D, 1.0D);
                    // Blocks within one block horizontally of the centre's column, or with block
                    // entities or fluids, are simply removed.
                    if (out.lengthSqr() > 1.0D && !state.hasBlockEntity() && state.getFluidState().isEmpty()) {
                        thrown++;
                        throwPiece(level, pos, state, out.normalize().scale(0.6D + rng.nextDouble() * 0.7D)
                                .add(0.0D, 0.7D + rng.nextDouble() * 0.6D, 0.0D), false);
                        continue;
                    }
                }
                // These flags skip neighbour updates during the carve; settle sends updates along
                // the wall afterwards.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            return shell > crater;
        }

        /// Lines one budget's worth of the crater with scarred stone. Returns whether the lining is done.
        private boolean line(ServerLevel level) {
            if (lining == null) lining = CraterPlan.lining(crater);
            int budget = AWConfig.WELLHEAD_CARVE_BUDGET.get();
            // Post-decrement lets exactly budget entries through per call.
            while (lined < lining.length && budget-- > 0) {
                int packed = lining[lined++];
                BlockPos pos = centre.offset(CraterPlan.x(packed), CraterPlan.y(packed), CraterPlan.z(packed));
                // Only full ground the meltdown may change is lined; other positions still count
                // against the budget.
                if (!ground(level, pos) || permitted(level, List.of(pos)).isEmpty()) continue;
                level.setBlock(pos, AWBlocks.SCARRED_STONE.get().defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            return lined >= lining.length;
        }

        /// Sends block updates along the crater wall, half a budget a tick, so the neighbours react to the carve. Returns whether the wall is done.
        private boolean settle(ServerLevel level) {
            // The outermost shell, the one that borders the ground left standing.
            int[] wall = CraterPlan.shells(crater)[crater];
            // Integer half of the budget; 400 gives 200 a call.
            int budget = AWConfig.WELLHEAD_CARVE_BUDGET.get() / 2;
            while (settled < wall.length && budget-- > 0) {
                int packed = wall[settled++];
                BlockPos pos = centre.offset(CraterPlan.x(packed), CraterPlan.y(packed), CraterPlan.z(packed));
                if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) continue;
                // Tells the neighbours of the position that it changed, as if to air.
                level.blockUpdated(pos, Blocks.AIR);
            }
            return settled >= wall.length;
        }

        /// Random walks of scarred stone across the surface, starting just outside the rim.
        private void veins(ServerLevel level, RandomSource rng) {
            // Six walks plus one per three radius blocks; crater 20 gives 12 walks.
            for (int vein = 0; vein < 6 + crater / 3; vein++) {
                double angle = rng.nextDouble() * Math.PI * 2.0D;
                // Each walk starts one block beyond the crater radius.
                double x = centre.getX() + 0.5D + Math.cos(angle) * (crater + 1.0D);
                double z = centre.getZ() + 0.5D + Math.sin(angle) * (crater + 1.0D);
                // The bound is redrawn on every check, so a walk stops at the first failed check;
                // with crater 20 it takes between 10 and 15 steps.
                for (int step = 0; step < crater / 2 + rng.nextInt(Math.max(1, crater / 3)); step++) {
                    // The heading wanders by up to 0.35 radians each step.
                    angle += (rng.nextDouble() - 0.5D) * 0.7D;
                    x += Math.cos(angle);
                    z += Math.sin(angle);
                    BlockPos column = BlockPos.containing(x, centre.getY(), z);
                    // Reaching an unloaded column ends the walk.
                    if (!level.isLoaded(column)) break;
                    // MOTION_BLOCKING_NO_LEAVES finds the ground beneath tree canopies.
                    BlockPos pos = new BlockPos(column.getX(), level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()) - 1, column.getZ());
                    if (ground(level, pos) && !permitted(level, List.of(pos)).isEmpty()) {
                        level.setBlock(pos, AWBlocks.SCARRED_STONE.get().defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }

        /// Rains scarred stone into the crater and strips leaves just beyond the rim.
        private void fallout(ServerLevel level, RandomSource rng) {
            // One falling block every third tick, up to twice the crater radius in all.
            if (elapsed % 3 == 0 && rained < crater * 2) {
                rained++;
                double angle = rng.nextDouble() * Math.PI * 2.0D;
                // The square root spreads drops evenly over a disc of 0.55 of the crater radius,
                // from half a radius to seven more blocks above the centre.
                double out = crater * 0.55D * Math.sqrt(rng.nextDouble());
                BlockPos from = BlockPos.containing(centre.getX() + Math.cos(angle) * out,
                        centre.getY() + crater * 0.5D + rng.nextInt(8), centre.getZ() + Math.sin(angle) * out);
                // Drops spawn only into loaded air inside build height; a skipped drop still
                // counts toward the limit.
                if (!level.isOutsideBuildHeight(from) && level.isLoaded(from) && level.getBlockState(from).isAir()) {
                    FallingBlockEntity piece = FallingBlockEntity.fall(level, from, AWBlocks.SCARRED_STONE.get().defaultBlockState());
                    piece.dropItem = false;
                }
            }
            // Tries twice the crater radius in random directions between one and 1.35 radii out
            // for leaves to strip.
            for (int tried = 0; tried < crater * 2; tried++) {
                double distance = crater * (1.0D + (OUTER_REACH - 1.0D) * rng.nextDouble());
                // Vertical spread is halved and biased upward by 0.3, favouring leaves above the
                // centre.
                Vec3 way = new Vec3(rng.nextGaussian(), rng.nextGaussian() * 0.5D + 0.3D, rng.nextGaussian());
                // Guards normalize against a vector of near-zero length.
                if (way.lengthSqr() < 1.0E-6D) continue;
                way = way.normalize().scale(distance);
                BlockPos pos = BlockPos.containing(centre.getX() + 0.5D + way.x, centre.getY() + 0.5D + way.y, centre.getZ() + 0.5D + way.z);
                if (level.isOutsideBuildHeight(pos) || !level.isLoaded(pos)
                        || !level.getBlockState(pos).is(BlockTags.LEAVES)) continue;
                if (permitted(level, List.of(pos)).isEmpty()) continue;
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }

        /// The wanted positions this meltdown may change.
        private List<BlockPos> permitted(ServerLevel level, List<BlockPos> wanted) {
            // Every world change in this class other than breach, clearFrame and the island cubes
            // passes through this filter first.
            return WellheadMeltdown.permitted(level, centre, crater, wanted);
        }
    }
}
