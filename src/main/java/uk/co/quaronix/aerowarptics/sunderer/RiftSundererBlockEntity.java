/*
 * Kinetic block entity that holds rift essence and, on a rising redstone edge, checks the
 * surrounding gate ring, spends one charge and knocks out a seeded set of frame blocks before
 * starting a SundererSequence. While idle, it re-runs the survey once a second to keep its failure
 * state, charge light and comparator output current. While running, every server tick feeds shaft
 * speed and frame integrity into the sequence, then drives the light, strain and hand grab. The
 * run ends in a tear, a rupture, or a misfire that refunds essence and puts the lifted blocks
 * back. Cue packets keep nearby clients in step, and all running state is saved under "Tear" so a
 * reload resumes it.
 */
package uk.co.quaronix.aerowarptics.sunderer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.gate.RiftGateFrameBlock;
import uk.co.quaronix.aerowarptics.gate.RiftGateShape;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.network.ClientboundSundererCuePacket;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.wellhead.WellheadMeltdown;

public class RiftSundererBlockEntity extends KineticBlockEntity {

    /**
     * Passed to SundererSequence.tick as its grace argument on every running tick, alongside the
     * shaft and ring conditions.
     */
    private static final int RESUME_GRACE = 60;

    /**
     * Compared squared (16 * 16 = 256) against squared block distance, so no square root is
     * needed.
     */
    private static final double TOLD = 16.0;

    /**
     * Only rift essence is accepted. The 4000 is replaced by the configured charge in onLoad and
     * read, so a full tank holds exactly one firing. Every content change marks the entity dirty
     * and syncs it to clients.
     */
    private final FluidTank tank = new FluidTank(4000, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            sendData();
        }
    };
    /**
     * Starts as NO_RING until a survey runs; NONE means the sunderer is ready to fire.
     */
    private SundererFailure failure = SundererFailure.NO_RING;
    /**
     * Last seen redstone state, kept so only an off-to-on change fires. It is saved, so a reload
     * while powered does not fire again.
     */
    private boolean powered;
    /**
     * Counts idle ticks up to 20 so the survey runs once a second, not every tick.
     */
    private int secondTimer;
    /**
     * Counts down while running; at zero Holds.holdGround is called at the centre and the count
     * restarts.
     */
    private int holdTimer;
    /**
     * Starts at -1, outside the 0..15 signal range, so the first tellComparators call always
     * notifies neighbours.
     */
    private int lastSignal = -1;

    /**
     * Non-null exactly while a firing is in progress; running() and the fluid wrapper key off
     * this.
     */
    @Nullable
    private SundererSequence sequence;
    /**
     * Drawn fresh for each firing. It picks both the shattered positions and the grip, and is sent
     * to clients with every cue.
     */
    private long seed;
    @Nullable
    private RiftGateShape shape;
    private BlockPos centre = BlockPos.ZERO;
    /**
     * Frame positions still standing: the ring minus the shattered blocks, and minus the grip once
     * it is taken. Only these are checked by ringWhole.
     */
    private List<BlockPos> frame = List.of();
    /**
     * Parallel to lifted: entry i of lifted is the state removed from entry i here, so both lists
     * must stay in the same order.
     */
    private List<BlockPos> shattering = List.of();
    private List<BlockState> lifted = List.of();
    /**
     * The frame block the hand grabs; null when no hand was rolled or SundererRing.grip found
     * none.
     */
    @Nullable
    private BlockPos grip;
    /**
     * Set when the grip is taken so SundererBreach.take runs at most once per firing.
     */
    private boolean taken;

    public RiftSundererBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_SUNDERER.get(), pos, state);
    }

    public FluidTank tank() {
        return tank;
    }

    /**
     * Each call returns a fresh wrapper over the single tank, and the tank index is ignored. Fills
     * and drains are refused while a sequence runs, so the charge cannot change mid-firing.
     */
    public IFluidHandler fluids() {
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public FluidStack getFluidInTank(int index) {
                return tank.getFluid();
            }

            @Override
            public int getTankCapacity(int index) {
                return tank.getCapacity();
            }

            @Override
            public boolean isFluidValid(int index, FluidStack stack) {
                return tank.isFluidValid(stack);
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                return running() ? 0 : tank.fill(resource, action);
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                return running() ? FluidStack.EMPTY : tank.drain(resource, action);
            }

            @Override
            public FluidStack drain(int most, FluidAction action) {
                return running() ? FluidStack.EMPTY : tank.drain(most, action);
            }
        };
    }

    public boolean running() {
        return sequence != null;
    }

    public SundererFailure failure() {
        return failure;
    }

    /**
     * Returns 15 while running. Otherwise it gives floor(15 * amount / capacity): 2000 of 4000
     * gives floor(7.5) = 7. The min caps an amount above capacity at 15, and the max(1, ...) stops
     * division by zero.
     */
    public int comparatorSignal() {
        if (running()) {
            return 15;
        }
        int charge = Math.max(1, tank.getCapacity());
        return (int) Math.floor(15.0 * Math.min(charge, tank.getFluidAmount()) / charge);
    }

    /**
     * The powered flag updates on both sides, but only the server can fire, and only when the
     * signal turns on.
     */
    void readSignal() {
        if (level == null) {
            return;
        }
        boolean now = level.hasNeighborSignal(worldPosition);
        if (now && !powered && level instanceof ServerLevel server) {
            fire(server);
        }
        powered = now;
        setChanged();
    }

    /**
     * Steps run in order: config switch, busy check, full survey, then the charge is drained
     * before any block changes. A refusal at any step leaves the tank and the world untouched.
     */
    void fire(ServerLevel level) {
        if (!AWConfig.SUNDERER_ENABLED.get()) {
            return;
        }
        if (running()) {
            refuse(level, SundererFailure.BUSY);
            return;
        }
        SundererSurvey.Result survey = SundererSurvey.full(level, this);
        if (!survey.ok()) {
            refuse(level, survey.failure());
            return;
        }
        SundererRing.Ring ring = survey.ring();
        tank.drain(AWConfig.SUNDERER_CHARGE.get(), IFluidHandler.FluidAction.EXECUTE);
        // The seed is drawn before the shatter and grip choices so both come from the same value.
        seed = level.random.nextLong();
        shape = ring.shape();
        centre = ring.centre();
        // The shatter candidates from SundererRing.shatter are filtered through
        // WellheadMeltdown.permitted at radius 4 around the centre before any block is removed.
        shattering = WellheadMeltdown.permitted(level, centre, 4.0f, SundererRing.shatter(ring, AWConfig.SUNDERER_SHATTER.get(), seed));
        List<BlockState> states = new ArrayList<>(shattering.size());
        // Each state is recorded before the block is set to air, with flag 3 (update neighbours
        // and send to clients), so putBack can restore it.
        for (BlockPos pos : shattering) {
            states.add(level.getBlockState(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        lifted = states;
        List<BlockPos> standing = new ArrayList<>(ring.frame());
        standing.removeAll(shattering);
        frame = standing;
        boolean hand = level.random.nextDouble() < AWConfig.SUNDERER_HAND_CHANCE.get();
        // A successful hand roll can still yield no grip. The sequence is then built without a
        // hand, so hand() and grip stay consistent.
        grip = hand ? SundererRing.grip(ring, shattering, seed) : null;
        taken = false;
        sequence = new SundererSequence(hand && grip != null);
        failure = SundererFailure.NONE;
        holdTimer = 0;
        level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE,
                SoundSource.BLOCKS, 1.5f, 0.5f);
        Trace.always("rifting", "sunderer at {} fired: opening {}x{}, tear at {}, {} of {} frame to burst, hand {}",
                Trace.pos(worldPosition), shape.width(), shape.height(), Trace.pos(centre),
                shattering.size(), frame.size(), sequence.hand());
        // Outcome 0 sends the opening cue; clients receive it at elapsed 0.
        tell(level, 0);
        setChanged();
        sendData();
    }

    /**
     * Stores the reason, plays the fail sound, messages nearby players in red and syncs, so
     * goggles show the reason.
     */
    private void refuse(ServerLevel level, SundererFailure why) {
        failure = why;
        level.playSound(null, worldPosition, SoundEvents.DISPENSER_FAIL,
                SoundSource.BLOCKS, 1.0f, 0.6f);
        for (ServerPlayer player : level.players()) {
            // Only players within 16 blocks get the refusal message.
            if (player.blockPosition().distSqr(worldPosition) <= TOLD * TOLD) {
                AWLang.translate(why.translationKey()).style(ChatFormatting.RED).sendStatus(player);
            }
        }
        Trace.log("rifting", "sunderer at {} refused: {}", Trace.pos(worldPosition), why.getSerializedName());
        setChanged();
        sendData();
    }

    /**
     * A player query: while running, it only says so; otherwise it runs a fresh survey, stores and
     * syncs the failure, and reports ready or the failure.
     */
    void report(Player player) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        if (running()) {
            AWLang.translate("sunderer.running").style(ChatFormatting.LIGHT_PURPLE).sendStatus(player);
            return;
        }
        SundererSurvey.Result survey = SundererSurvey.full(server, this);
        failure = survey.failure();
        sendData();
        if (survey.ok()) {
            AWLang.translate("sunderer.ready").style(ChatFormatting.GREEN).sendStatus(player);
        } else {
            AWLang.translate(survey.failure().translationKey()).style(ChatFormatting.RED).sendStatus(player);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The configured charge is applied only once the server config is loaded, floored at 1 so
        // the tank never has zero capacity.
        if (AWConfig.SERVER_SPEC.isLoaded()) {
            tank.setCapacity(Math.max(1, AWConfig.SUNDERER_CHARGE.get()));
        }
        // A sequence restored by read is resumed here, after the entity is in the world.
        if (sequence != null) {
            sequence.resume();
        }
    }

    @Override
    public void tick() {
        // An orphaned airship entity skips everything, including the kinetic base tick.
        if (Airship.orphaned(this)) {
            return;
        }
        super.tick();
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        if (sequence == null) {
            // Idle surveys run once every 20 ticks; while running, run() replaces them entirely.
            if (++secondTimer >= 20) {
                secondTimer = 0;
                idleSecond(server);
            }
            return;
        }
        run(server);
    }

    private void idleSecond(ServerLevel level) {
        SundererFailure now = SundererSurvey.full(level, this).failure();
        if (now != failure) {
            failure = now;
            sendData();
        }
        // The light stage is 0 when empty, else round(3 * amount / capacity) clamped to 1..3. For
        // 4000 capacity: 500 gives 0.375, rounded to 0 and clamped to 1; 2000 gives 1.5, rounded
        // to 2; 4000 gives 3.
        int stage = tank.getFluidAmount() <= 0 ? 0
                : (int) Math.max(1, Math.min(3,
                        Math.round(3.0 * tank.getFluidAmount() / Math.max(1, tank.getCapacity()))));
        light(stage);
        tellComparators();
    }

    private void run(ServerLevel level) {
        SundererSequence running = sequence;
        // A sequence without a shape cannot be driven, so it is dropped without an outcome.
        if (running == null || shape == null) {
            sequence = null;
            return;
        }
        // Post-decrement: after a reset to 100, the checks see 100 down to 1 as false and 0 as
        // true, so calls come 101 ticks apart.
        if (holdTimer-- <= 0) {
            holdTimer = 100;
            Holds.holdGround(level, centre, 1);
        }
        // The absolute value is used, so the shaft may turn in either direction.
        boolean turning = Math.abs(getSpeed()) >= AWConfig.SUNDERER_MINIMUM_SPEED.get();
        // The beat is captured before tick so a beat change can trigger an extra cue below.
        SundererSequence.Beat before = running.beat();
        SundererSequence.Step step = running.tick(new SundererSequence.Conditions(turning, ringWhole(level)), RESUME_GRACE);
        if (!turning && step == SundererSequence.Step.HELD) {
            Trace.log("rifting", "sunderer at {} held at tick {} for its shaft: speed {}, stalled {}",
                    Trace.pos(worldPosition), running.elapsed(), getSpeed(), running.stalled());
        }
        switch (step) {
            case MISFIRED -> {
                misfire(level);
                return;
            }
            case RUPTURED -> {
                // The outcome is told before clearing the sequence, since tell returns early once
                // sequence is null.
                tell(level, 2);
                sequence = null;
                SundererBreach.rupture(level, worldPosition, centre, frame);
                return;
            }
            default -> {
            }
        }
        // From here the step is neither MISFIRED nor RUPTURED, so the firing continues this tick.
        int elapsed = running.elapsed();
        boolean hand = running.hand();
        light(SundererChoreography.lightStage(elapsed, hand));
        SundererBreach.strain(level, ring(), SundererChoreography.pull(elapsed, hand), level.getGameTime());
        // Runs whenever elapsed equals handStart() + 1. It awards the "waved" criterion within 32
        // blocks of the centre and plays the warden emerge sound there.
        if (hand && elapsed == SundererSequence.handStart() + 1) {
            AWCriteria.sunderer(level, centre, "waved", 32.0);
            level.playSound(null, centre, SoundEvents.WARDEN_EMERGE,
                    SoundSource.HOSTILE, 1.4f, 0.5f);
        }
        // The grip is taken once the hand beat reaches 0.85. It is then removed from frame so
        // ringWhole stops requiring a block that is now gone.
        if (hand && !taken && grip != null && SundererChoreography.handBeat(elapsed, true) >= 0.85) {
            taken = true;
            SundererBreach.take(level, grip, centre);
            List<BlockPos> left = new ArrayList<>(frame);
            left.remove(grip);
            frame = left;
            setChanged();
        }
        // A completed tear sends a final outcome-0 cue, clears the sequence, then opens the tear.
        if (SundererChoreography.torn(elapsed, hand)) {
            tell(level, 0);
            sequence = null;
            SundererBreach.tear(level, worldPosition, centre);
            return;
        }
        // Resending on each beat change and every 20 elapsed ticks keeps clients, including newly
        // near ones, in step.
        if (running.beat() != before || elapsed % 20 == 0) {
            tell(level, 0);
        }
        tellComparators();
        setChanged();
    }

    private void misfire(ServerLevel level) {
        // The refund amount comes from SundererSequence.refund applied to the configured charge.
        int back = SundererSequence.refund(AWConfig.SUNDERER_CHARGE.get());
        tell(level, 1);
        sequence = null;
        // The sequence is already cleared, and the refill goes straight to the tank, not through
        // the wrapper.
        tank.fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), back), IFluidHandler.FluidAction.EXECUTE);
        putBack(level);
        level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 1.5f, 0.6f);
        Trace.always("rifting", "sunderer at {} misfired while reaching: {} mB handed back", Trace.pos(worldPosition), back);
        setChanged();
        sendData();
    }

    private void putBack(ServerLevel level) {
        // Bounded by both lists, so mismatched lengths after loading cannot overrun. Only
        // positions that are loaded and still air are restored, so blocks placed since are kept.
        for (int index = 0; index < shattering.size() && index < lifted.size(); index++) {
            BlockPos pos = shattering.get(index);
            if (level.isLoaded(pos) && level.getBlockState(pos).isAir()) {
                level.setBlock(pos, lifted.get(index), 3);
            }
        }
        // Both lists are emptied so a second call restores nothing.
        shattering = List.of();
        lifted = List.of();
    }

    private boolean ringWhole(ServerLevel level) {
        // Unloaded positions count as whole; only a loaded position holding a non-frame block
        // breaks the ring.
        for (BlockPos pos : frame) {
            if (level.isLoaded(pos) && !(level.getBlockState(pos).getBlock() instanceof RiftGateFrameBlock)) {
                return false;
            }
        }
        return true;
    }

    private SundererRing.Ring ring() {
        return new SundererRing.Ring(shape, worldPosition, frame);
    }

    private void light(int stage) {
        if (level == null) {
            return;
        }
        BlockState state = getBlockState();
        // Returns early when the stage is unchanged, so no block state switch happens on most
        // ticks.
        if (state.getValue(RiftSundererBlock.CHARGE) == stage) {
            return;
        }
        KineticBlockEntity.switchToBlockState(level, worldPosition, state.setValue(RiftSundererBlock.CHARGE, stage));
    }

    private void tellComparators() {
        int signal = comparatorSignal();
        // Neighbours are notified only when the signal value changes.
        if (level != null && signal != lastSignal) {
            lastSignal = signal;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Outcomes used here are 0 for progress or tear, 1 for misfire or removal before commit, and 2
     * for rupture. Nothing is sent once the sequence is cleared.
     */
    private void tell(ServerLevel level, int outcome) {
        SundererSequence running = sequence;
        if (running == null || shape == null) {
            return;
        }
        int range = AWConfig.SUNDERER_SPECTACLE_RANGE.get();
        Direction facing = getBlockState().getValue(RiftSundererBlock.HORIZONTAL_FACING);
        // When there is no grip, the sunderer's own position goes in the grip field.
        ClientboundSundererCuePacket cue = new ClientboundSundererCuePacket(worldPosition, shape, facing, centre,
                grip == null ? worldPosition : grip, shattering, running.elapsed(), seed, running.hand(),
                outcome, range, false);
        for (ServerPlayer player : level.players()) {
            // The range is measured from the tear centre, not from the sunderer.
            if (player.blockPosition().distSqr(centre) <= (double) range * range) {
                PacketDistributor.sendToPlayer(player, cue);
            }
        }
    }

    /**
     * Once committed, removal ruptures; before that, the lifted blocks are put back. Either way the
     * outcome, 2 or 1, is told while the sequence still stands, and then it is cleared.
     */
    void onRemoved() {
        SundererSequence running = sequence;
        // Nothing happens on the client or when no firing is in progress.
        if (running == null || !(level instanceof ServerLevel server)) {
            return;
        }
        if (running.beat().committed()) {
            tell(server, 2);
            sequence = null;
            SundererBreach.rupture(server, worldPosition, centre, frame);
        } else {
            tell(server, 1);
            sequence = null;
            putBack(server);
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putString("Failure", failure.getSerializedName());
        tag.putBoolean("Powered", powered);
        SundererSequence running = sequence;
        // "Tear" is written only while running with a shape; read treats its absence as idle.
        if (running != null && shape != null) {
            CompoundTag tear = new CompoundTag();
            tear.putBoolean("Hand", running.hand());
            tear.putInt("Elapsed", running.elapsed());
            tear.putInt("Stalled", running.stalled());
            tear.putLong("Seed", seed);
            tear.put("Shape", shape.save());
            tear.putLong("Centre", centre.asLong());
            tear.put("Frame", positions(frame));
            tear.put("Shattering", positions(shattering));
            ListTag states = new ListTag();
            // Written in lifted order, which matches Shattering, so read rebuilds the pairing.
            for (BlockState state : lifted) {
                states.add(NbtUtils.writeBlockState(state));
            }
            tear.put("Lifted", states);
            if (grip != null) {
                tear.putLong("Grip", grip.asLong());
            }
            tear.putBoolean("Taken", taken);
            tag.put("Tear", tear);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Capacity is set before the contents are read. The 4000 fallback applies when the server
        // config is not loaded.
        tank.setCapacity(Math.max(1, AWConfig.SERVER_SPEC.isLoaded() ? AWConfig.SUNDERER_CHARGE.get() : 4000));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        failure = SundererFailure.NO_RING;
        // Unknown or missing names leave failure at NO_RING.
        for (SundererFailure candidate : SundererFailure.values()) {
            if (candidate.getSerializedName().equals(tag.getString("Failure"))) {
                failure = candidate;
            }
        }
        powered = tag.getBoolean("Powered");
        if (tag.contains("Tear")) {
            CompoundTag tear = tag.getCompound("Tear");
            // The sequence is rebuilt from hand, elapsed and stalled; onLoad then calls resume on
            // it.
            sequence = new SundererSequence(tear.getBoolean("Hand"), tear.getInt("Elapsed"), tear.getInt("Stalled"));
            seed = tear.getLong("Seed");
            shape = RiftGateShape.load(tear.getCompound("Shape"));
            centre = BlockPos.of(tear.getLong("Centre"));
            // NBT type 4 is long and 10 is compound, matching what positions and writeBlockState
            // write.
            frame = positions(tear.getList("Frame", 4));
            shattering = positions(tear.getList("Shattering", 4));
            List<BlockState> states = new ArrayList<>();
            for (Tag entry : tear.getList("Lifted", 10)) {
                states.add(NbtUtils.readBlockState(
                        registries.lookupOrThrow(Registries.BLOCK),
                        (CompoundTag) entry));
            }
            lifted = states;
            grip = tear.contains("Grip") ? BlockPos.of(tear.getLong("Grip")) : null;
            taken = tear.getBoolean("Taken");
        } else {
            sequence = null;
        }
    }

    /**
     * Positions are stored as packed longs from BlockPos.asLong.
     */
    private static ListTag positions(List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos pos : positions) {
            list.add(LongTag.valueOf(pos.asLong()));
        }
        return list;
    }

    private static List<BlockPos> positions(ListTag list) {
        List<BlockPos> positions = new ArrayList<>(list.size());
        for (Tag entry : list) {
            // Entries that are not longs are skipped rather than failing the load.
            if (entry instanceof LongTag value) {
                positions.add(BlockPos.of(value.getAsLong()));
            }
        }
        return positions;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.rift_sunderer").forGoggles(tooltip);
        AWLang.translate("gui.rift_sunderer.charge", AWLang.count(tank.getFluidAmount()), AWLang.count(tank.getCapacity()))
                .style(ChatFormatting.LIGHT_PURPLE).forGoggles(tooltip, 1);
        if (running()) {
            AWLang.translate("sunderer.running").style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
        } else if (failure == SundererFailure.NONE) {
            AWLang.translate("sunderer.ready").style(ChatFormatting.GREEN).forGoggles(tooltip, 1);
        } else {
            AWLang.translate(failure.translationKey()).style(ChatFormatting.RED).forGoggles(tooltip, 1);
        }
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        return true;
    }
}
