package uk.co.quaronix.aerowarptics.gate;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.anchor.WarpAnchorAccess;
import uk.co.quaronix.aerowarptics.rail.RailGateLogic;
import uk.co.quaronix.aerowarptics.rail.RailLane;
import uk.co.quaronix.aerowarptics.rail.RailLaneRegistry;
import uk.co.quaronix.aerowarptics.rail.RailSummary;
import uk.co.quaronix.aerowarptics.rail.RailTransit;
import uk.co.quaronix.aerowarptics.rail.RailWorks;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warpnet.NetworkAccess;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworks;

/**
 * A rift gate's controller: finds the ring it sits in, keeps the gate's registry record, holds
 * essence, and dials the far gate. Both gates of a dial fill their openings with panes while they
 * are engaged; the gate that dialled decides when they shut.
 */
public class RiftGateBlockEntity extends KineticBlockEntity {

    /** Essence a dial costs, in mB. */
    public static final int DIAL_COST = 250;
    /** The least speed, in rpm, the controller must turn at to dial. */
    public static final float MINIMUM_SPEED = 32f;
    static final int DIAL_TICKS = 20;
    static final int OPENING_TICKS = 10;
    static final int CLOSING_TICKS = 10;
    /** How long a gate opened for trains stays open with nothing going through. */
    static final int LINGER_TICKS = 100;
    /** How long a gate a player opened stays open with nothing going through. */
    static final int HOLD_TICKS = 600;

    private final FluidTank tank = new FluidTank(4000, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            sendData();
        }
    };

    @Nullable
    private UUID gateId;
    private String displayName = "";
    @Nullable
    private UUID owner;
    private WarpAnchorAccess access = WarpAnchorAccess.PRIVATE;
    private boolean enabled = true;
    @Nullable
    private UUID destination;
    /** A network saved as a label rather than an id, taken up on the first server tick. */
    @Nullable
    private String networkLabel;

    @Nullable
    private RiftGateShape shape;
    private boolean formed;
    private RiftGateState state = RiftGateState.IDLE;
    @Nullable
    private UUID connected;
    /** This gate dialled, so it pays and decides when both shut. */
    private boolean outgoing;
    private boolean openedForTrains;
    private int timer;
    private int idle;
    private int surveyTimer;
    /** What the server last sent of the gate's lanes and trains, for the goggles. */
    private RailSummary rail = RailSummary.NONE;

    public RiftGateBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_GATE.get(), pos, state);
    }

    // ---- what others read ----

    public IFluidHandler tank() {
        return tank;
    }

    public UUID gateId() {
        if (gateId == null) {
            gateId = UUID.randomUUID();
            setChanged();
        }
        return gateId;
    }

    public RiftGateState state() {
        return state;
    }

    /** The far gate while engaged. */
    @Nullable
    public UUID connected() {
        return state.engaged() ? connected : null;
    }

    /**
     * The gate this one dials when a player opens it or a hand-driven train comes: the dial's Set
     * Route, kept in the controller's data (the first commit has no screen to set it).
     */
    @Nullable
    public UUID destination() {
        return destination;
    }

    public boolean isFormed() {
        return formed && shape != null;
    }

    @Nullable
    public RiftGateShape shape() {
        return shape;
    }

    /** Out of the ring on the controller's face: along its facing when that lies along the normal. */
    public Direction front() {
        Direction facing = getBlockState().getValue(HorizontalKineticBlock.HORIZONTAL_FACING);
        Direction.Axis normal = shape == null ? facing.getAxis() : shape.normal();
        return facing.getAxis() == normal ? facing : Direction.get(Direction.AxisDirection.POSITIVE, normal);
    }

    public String displayName() {
        return displayName.isEmpty() ? Component.translatable("block.aerowarptics.rift_gate").getString() : displayName;
    }

    /** The trains using this gate's lanes, as the controller's goggles show them. */
    public RailSummary summary() {
        if (!(level instanceof ServerLevel server)) return RailSummary.NONE;
        MinecraftServer host = server.getServer();
        List<RailLane> owned = RailLaneRegistry.get(host).ownedBy(gateId());
        int ready = (int) owned.stream().filter(RailLane::ready).count();
        return new RailSummary(owned.size(), ready, RailLaneRegistry.get(host).comingOutOf(gateId()).size(),
                RailTransit.waitingAt(gateId()), RailTransit.runningThrough(host, gateId()),
                server.hasNeighborSignal(worldPosition));
    }

    // ---- set by players ----

    /** Set down by a player: they own it, and it takes the item's name. */
    void placedBy(Player player, ItemStack stack) {
        owner = player.getUUID();
        displayName = stack.getHoverName().getString();
        record();
    }

    /** A right click: dial the route, or hang up an engaged gate. */
    void use(Player player) {
        if (!(level instanceof ServerLevel server)) return;
        if (!isFormed()) {
            failure(player, GateFailure.NOT_FORMED);
        } else if (state.engaged()) {
            if (!RailGateLogic.mayChange(RailTransit.inTransitBetween(server.getServer(), gateId(), connected))) {
                AWLang.translate("gate.busy_with_train").style(ChatFormatting.GOLD).sendStatus(player);
                return;
            }
            shut(server, "hung up by " + Trace.who(player));
            AWLang.translate("gate.hung_up").sendStatus(player);
        } else if (destination == null) {
            AWLang.translate("gate.no_route").style(ChatFormatting.GOLD).sendStatus(player);
        } else {
            GateFailure answer = dial(server, destination, player.getUUID());
            if (answer.isFailure()) {
                failure(player, answer);
            } else {
                AWLang.translate("gate.dialling").style(ChatFormatting.LIGHT_PURPLE).sendStatus(player);
            }
        }
    }

    private static void failure(Player player, GateFailure why) {
        AWLang.translate(why.translationKey()).style(ChatFormatting.RED).sendStatus(player);
    }

    // ---- dialling ----

    /**
     * A train asks this gate to open to {@code other}. A gate already open to it costs nothing;
     * the train's routing has already checked both gates' access.
     */
    public GateFailure dialForTrain(UUID other) {
        if (!(level instanceof ServerLevel server)) return GateFailure.DESTINATION_LOADING;
        return dial(server, other, null);
    }

    /** Dials {@code target} for a player ({@code user}), or for trains when the user is null. */
    GateFailure dial(ServerLevel server, UUID target, @Nullable UUID user) {
        boolean forTrains = user == null;
        if (!isFormed()) return GateFailure.NOT_FORMED;
        if (!enabled) return GateFailure.DISABLED;
        if (state.engaged()) {
            return target.equals(connected) ? GateFailure.NONE : GateFailure.BUSY;
        }
        RiftGate far = RiftGateRegistry.get(server).byId(target);
        ServerLevel farLevel = far == null ? null : server.getServer().getLevel(far.dimension());
        if (far == null || farLevel == null || target.equals(gateId())) return GateFailure.DESTINATION_MISSING;
        if (!far.enabled() || (user != null && !usable(server.getServer(), far, user))) {
            return GateFailure.DESTINATION_FORBIDDEN;
        }
        if (!farLevel.isLoaded(far.controller())) return GateFailure.DESTINATION_LOADING;
        if (!(farLevel.getBlockEntity(far.controller()) instanceof RiftGateBlockEntity other) || !other.isFormed()) {
            return GateFailure.DESTINATION_MISSING;
        }
        if (other.state.engaged()) return GateFailure.DESTINATION_BUSY;
        if (Math.abs(getSpeed()) < MINIMUM_SPEED) return GateFailure.TOO_SLOW;
        int toll = RailGateLogic.toll(false, DIAL_COST);
        if (tank.getFluidAmount() < toll) return GateFailure.NOT_ENOUGH_ESSENCE;
        tank.drain(toll, IFluidHandler.FluidAction.EXECUTE);
        engage(target, true, forTrains);
        other.engage(gateId(), false, forTrains);
        server.playSound(null, worldPosition, AWSounds.RIFT_OPEN.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        Trace.log(Trace.GATE, "{} dials {}{} for {} mB", displayName(), far.displayName(),
                forTrains ? " for a train" : "", toll);
        return GateFailure.NONE;
    }

    /** Whether a player may reach the far gate under its access. */
    private static boolean usable(MinecraftServer server, RiftGate far, UUID user) {
        boolean member = WarpNetworkRegistry.get(server).isMember(far.network(), user);
        return NetworkAccess.permits(far.access(), far.access().permitted(), far.isOwnedBy(user), false, member);
    }

    private void engage(UUID other, boolean dialled, boolean forTrains) {
        connected = other;
        outgoing = dialled;
        openedForTrains = forTrains;
        state = RiftGateState.DIALLING;
        timer = 0;
        idle = 0;
        setChanged();
        sendData();
    }

    /** Something went through: the gate's idle clock starts again. */
    void crossed() {
        idle = 0;
    }

    /** Shuts this gate and the one it is engaged with. */
    void shut(ServerLevel server, String why) {
        if (!state.engaged() || state == RiftGateState.CLOSING) return;
        RiftGateBlockEntity other = partner(server);
        close();
        Trace.log(Trace.GATE, "{} shuts: {}", displayName(), why);
        if (other != null && gateId().equals(other.connected)) other.close();
    }

    private void close() {
        if (!state.engaged() || state == RiftGateState.CLOSING) return;
        state = RiftGateState.CLOSING;
        timer = 0;
        panes(RiftPortalStage.CLOSING);
        setChanged();
        sendData();
    }

    /** The far gate's controller, when it is loaded. */
    @Nullable
    RiftGateBlockEntity partner(ServerLevel server) {
        RiftGate far = connected == null ? null : RiftGateRegistry.get(server).byId(connected);
        ServerLevel farLevel = far == null ? null : server.getServer().getLevel(far.dimension());
        if (farLevel == null || !farLevel.isLoaded(far.controller())) return null;
        return farLevel.getBlockEntity(far.controller()) instanceof RiftGateBlockEntity other ? other : null;
    }

    // ---- the tick ----

    /** The first tick with a level: a network saved as a label is taken up (see {@link #record}). */
    @Override
    public void initialize() {
        super.initialize();
        if (networkLabel != null) record();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel server)) return;
        if (surveyTimer-- <= 0) {
            surveyTimer = 20;
            survey(server);
        }
        if (!state.engaged()) return;
        timer++;
        switch (state) {
            case DIALLING -> {
                if (timer >= DIAL_TICKS) next(RiftGateState.OPENING, RiftPortalStage.FORMING);
            }
            case OPENING -> {
                if (timer >= OPENING_TICKS) next(RiftGateState.OPEN, RiftPortalStage.OPEN);
            }
            case OPEN -> open(server);
            case CLOSING -> {
                if (timer >= CLOSING_TICKS) {
                    state = RiftGateState.IDLE;
                    connected = null;
                    outgoing = false;
                    openedForTrains = false;
                    clearPanes();
                    laneCellsChanged();
                    setChanged();
                    sendData();
                }
            }
            default -> {
            }
        }
    }

    private void next(RiftGateState to, RiftPortalStage stage) {
        state = to;
        timer = 0;
        panes(stage);
        setChanged();
        sendData();
    }

    private void open(ServerLevel server) {
        idle++;
        RiftGateBlockEntity other = partner(server);
        if (other != null && (!gateId().equals(other.connected) || !other.state.engaged())) {
            close();
            return;
        }
        GateTraversal.carryShips(server, this);
        if (!outgoing) return;
        boolean idleOut = openedForTrains
                ? RailGateLogic.shutsNow(true, RailTransit.busy(server.getServer(), gateId(), connected), idle, LINGER_TICKS)
                : idle >= HOLD_TICKS;
        if (idleOut) shut(server, "idle for " + idle + " ticks");
    }

    /** Looks at the ring again; forms, reshapes or breaks the gate. */
    private void survey(ServerLevel server) {
        RiftGateStructure.Opening opening = RiftGateStructure.find(worldPosition,
                pos -> pos.equals(worldPosition) || server.getBlockState(pos).getBlock() instanceof RiftGateFrameBlock,
                pos -> {
                    BlockState at = server.getBlockState(pos);
                    return at.isAir() || at.is(AWBlocks.RIFT_PORTAL.get()) || at.is(AWBlocks.RIFT_SOCKET.get());
                });
        boolean now = opening != null;
        RiftGateShape found = now ? opening.shape() : shape;
        if (now == formed && (found == null || found.equals(shape))) return;
        if (formed && state.engaged()) shut(server, now ? "its ring changed" : "its ring broke");
        if (formed && shape != null && (!now || !shape.equals(found))) clearPanes();
        formed = now;
        shape = found;
        Trace.log(Trace.GATE, "{} at {} {}", displayName(), Trace.pos(worldPosition),
                now ? "formed round a " + shape.width() + "x" + shape.height() + " opening" : "lost its ring");
        record();
        laneCellsChanged();
        setChanged();
        sendData();
    }

    /** Writes the gate's record, keeping the network the registry holds for it. */
    private void record() {
        setChanged();
        if (!(level instanceof ServerLevel server) || shape == null) return;
        RiftGateRegistry registry = RiftGateRegistry.get(server);
        RiftGate kept = registry.byId(gateId());
        UUID network = kept == null ? null : kept.network();
        if (networkLabel != null) {
            // A network saved as a label is taken up under the owner once the gate has a record to keep it in.
            network = WarpNetworks.adopt(server, networkLabel, owner, Trace.who(owner), displayName() + " at " + Trace.pos(worldPosition));
            networkLabel = null;
        }
        registry.register(new RiftGate(gateId(), displayName, server.dimension(), worldPosition, owner,
                network, access, enabled, shape));
    }

    // ---- panes and sockets ----

    private void panes(RiftPortalStage stage) {
        if (level == null || shape == null) return;
        BlockState pane = AWBlocks.RIFT_PORTAL.get().defaultBlockState()
                .setValue(RiftPortalBlock.STAGE, stage).setValue(RiftPortalBlock.AXIS, shape.span());
        for (BlockPos cell : shape.cells()) {
            BlockState at = level.getBlockState(cell);
            if (at.isAir() || at.is(AWBlocks.RIFT_SOCKET.get()) || at.is(AWBlocks.RIFT_PORTAL.get())) {
                level.setBlock(cell, pane, Block.UPDATE_ALL);
            }
        }
    }

    private void clearPanes() {
        if (level == null || shape == null) return;
        for (BlockPos cell : shape.cells()) {
            if (level.getBlockState(cell).is(AWBlocks.RIFT_PORTAL.get())) {
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * The gate's lanes changed: a shut gate keeps a socket in each lane cell, so the cell stays a
     * portal-track target, and no socket anywhere else.
     */
    public void laneCellsChanged() {
        if (!(level instanceof ServerLevel server) || shape == null) return;
        Set<BlockPos> lanes = RailLaneRegistry.get(server.getServer()).laneCells(gateId());
        for (BlockPos cell : shape.cells()) {
            BlockState at = server.getBlockState(cell);
            boolean lane = formed && lanes.contains(cell);
            if (lane && at.isAir()) {
                server.setBlock(cell, AWBlocks.RIFT_SOCKET.get().defaultBlockState(), Block.UPDATE_ALL);
            } else if (!lane && at.is(AWBlocks.RIFT_SOCKET.get())) {
                server.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    // ---- removal ----

    /** The controller was broken: the gate shuts, its lanes are taken up and its record goes. */
    @Override
    public void destroy() {
        super.destroy();
        if (!(level instanceof ServerLevel server) || gateId == null) return;
        MinecraftServer host = server.getServer();
        shut(server, "its controller was broken");
        clearPanes();
        RailLaneRegistry lanes = RailLaneRegistry.get(host);
        for (RailLane lane : lanes.ownedBy(gateId)) {
            RailWorks.tearDown(host, lane, "gate " + gateId + " was broken");
        }
        for (RailLane lane : lanes.comingOutOf(gateId)) {
            RailWorks.unlink(host, lane);
        }
        if (shape != null) {
            for (BlockPos cell : shape.cells()) {
                if (server.getBlockState(cell).is(AWBlocks.RIFT_SOCKET.get())) server.removeBlock(cell, false);
            }
        }
        RiftGateRegistry.get(server).remove(gateId);
    }

    // ---- saving ----

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putUUID("GateId", gateId());
        tag.putString("Name", displayName);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("Access", access.name());
        tag.putBoolean("Enabled", enabled);
        if (destination != null) tag.putUUID("Destination", destination);
        if (networkLabel != null) tag.putString("Network", networkLabel);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putBoolean("Formed", formed);
        if (shape != null) tag.put("Shape", shape.save());
        tag.putString("State", state.getSerializedName());
        if (connected != null) tag.putUUID("Connected", connected);
        tag.putBoolean("Outgoing", outgoing);
        tag.putBoolean("ForTrains", openedForTrains);
        tag.putInt("Timer", timer);
        tag.putInt("Idle", idle);
        if (clientPacket) {
            RailSummary now = summary();
            tag.putIntArray("Rail", new int[] { now.lanes(), now.ready(), now.incoming(), now.waiting(),
                    now.running(), now.held() ? 1 : 0 });
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        gateId = tag.hasUUID("GateId") ? tag.getUUID("GateId") : null;
        displayName = tag.getString("Name");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        access = WarpAnchorAccess.byName(tag.getString("Access"));
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        destination = tag.hasUUID("Destination") ? tag.getUUID("Destination") : null;
        networkLabel = tag.getTagType("Network") == Tag.TAG_STRING ? tag.getString("Network") : null;
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        formed = tag.getBoolean("Formed");
        shape = tag.contains("Shape") ? RiftGateShape.load(tag.getCompound("Shape")) : null;
        state = RiftGateState.byName(tag.getString("State"));
        connected = tag.hasUUID("Connected") ? tag.getUUID("Connected") : null;
        outgoing = tag.getBoolean("Outgoing");
        openedForTrains = tag.getBoolean("ForTrains");
        timer = tag.getInt("Timer");
        idle = tag.getInt("Idle");
        int[] lanes = tag.getIntArray("Rail");
        rail = lanes.length == 6
                ? new RailSummary(lanes[0], lanes[1], lanes[2], lanes[3], lanes[4], lanes[5] != 0) : RailSummary.NONE;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.rift_gate").forGoggles(tooltip);
        AWLang.translate(isFormed() ? "gate.state." + state.getSerializedName() : GateFailure.NOT_FORMED.translationKey())
                .style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
        AWLang.translate("gui.rift_gate.essence", AWLang.count(tank.getFluidAmount()), AWLang.count(tank.getCapacity()))
                .style(ChatFormatting.LIGHT_PURPLE).forGoggles(tooltip, 1);
        if (rail.any()) {
            AWLang.translate("gui.rift_gate.rail", rail.lanes(), rail.ready(), rail.incoming(), rail.waiting(),
                    rail.running()).style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        }
        if (rail.held()) AWLang.translate("gui.rift_gate.held").style(ChatFormatting.RED).forGoggles(tooltip, 1);
        return true;
    }
}
