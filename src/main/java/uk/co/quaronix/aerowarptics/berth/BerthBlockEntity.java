package uk.co.quaronix.aerowarptics.berth;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * The block entity of a berth.
 *
 * <p>It holds the berth's record, keeps it registered in the {@link BerthRegistry} once the
 * berth has been placed or adopted, copies the berth's state onto the block, and sends the
 * client the limits and names its screen shows.
 */
public class BerthBlockEntity extends SmartBlockEntity {

    /**
     * Tag key for the berth id, shared by write and read.
     */
    private static final String ID = "BerthId";
    @Nullable
    private UUID berthId;
    @Nullable
    private Berth berth;
    /** Set once the berth has been placed or adopted; only then is it registered. */
    private boolean adopted;
    private boolean powered;

    //  Sent by the server in client packets for the berth's screen.
    private int maxLength = 512;
    private int maxWidth = 512;
    private int maxHeight = 512;

    private String anchorName = "";
    private String networkName = "";

    public BerthBlockEntity(
            BlockPos pos,
            BlockState state
    ) {
        super(AWBlockEntities.BERTH.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /** This berth's id, made up on first use. */
    public UUID berthId() {
        // Once made, the id is saved by write and read back, so it stays the same across reloads;
        // only adopt replaces it.
        if (berthId == null) {
            berthId = UUID.randomUUID();
        }
        return berthId;
    }

    @Nullable
    public Berth berth() {
        return berth;
    }

    /**
     * Whether {@code player} may edit this berth: anyone while it has no owner, otherwise its
     * owner or an operator.
     */
    public boolean mayEdit(Player player) {
        // Permission level 2 is the operator level. A block with no record can be edited by
        // anyone.
        return berth == null || berth.owner() == null
                || berth.isOwnedBy(player.getUUID()) || player.hasPermissions(2);
    }

    public int maxLength() {
        return maxLength;
    }

    public int maxWidth() {
        return maxWidth;
    }

    public int maxHeight() {
        return maxHeight;
    }

    /** The display name of the anchor this berth is linked to, as sent by the server. */
    public String anchorName() {
        return anchorName;
    }

    /** The display name of the network this berth belongs to, as sent by the server. */
    public String networkName() {
        return networkName;
    }

    /** Is this block inside a ship's plot? */
    public boolean aboard() {
        // On the client this is always false, since the plot check needs a server level.
        return level instanceof ServerLevel level && Holds.inPlot(level, worldPosition);
    }

    /**
     * Sets up and registers a berth for a block placed on the server, linked to the nearest
     * anchor, and tells the placer whether a link was made.
     */
    public void placed(
            @Nullable Player placer,
            Direction front
    ) {
        // Only the server sets up a berth, and a block placed inside a ship's plot gets no record
        // at all.
        if (!(level instanceof ServerLevel level) || aboard()) return;
        //  The berth box is set out from the block on the side opposite its front.
        Direction mouth  = front.getOpposite();
        // For example, a front of NORTH gives a mouth of SOUTH, step (0, 0, 1), so the box is
        // offset (0, 0, 13), with a yaw of 180.
        int       nudge  = 13; // Offset of the box from the block, in blocks
        UUID      owner  = placer == null ? null : placer.getUUID();
        WarpAnchor anchor = Berths.nearestAnchor(level, worldPosition, owner);
        berth = Berth.create(
                berthId(), level.dimension(), worldPosition, anchor == null ? null : anchor.id(),
                owner, placer == null ? "" : placer.getGameProfile().getName(),
                mouth.getStepX() * nudge, 0, mouth.getStepZ() * nudge, (int) front.toYRot()
        );
        // This must be set before changed(), which registers only adopted berths. It also stops
        // onLoad from adopting this berth a second time.
        adopted = true;
        changed();
        if (placer != null) {
            if (anchor == null) {
                AWLang.translate("gui.berth.placed_unlinked", AWConfig.BERTH_LINK_REACH.get())
                        .sendStatus(placer);
            } else {
                AWLang.translate("gui.berth.placed_linked", anchor.displayName()).sendStatus(placer);
            }
        }
    }

    //  Adoption.

    /** Adopts the berth once, on the server, when the block entity loads. */
    @Override
    public void onLoad() {
        super.onLoad();
        // The flag is set before adopt so that the changed() call at its end registers the berth.
        if (!(level instanceof ServerLevel level) || adopted) return;
        adopted = true;
        adopt(level);
    }

    /**
     * Brings the berth in line with the registry. A berth inside a ship's plot keeps no record;
     * a berth whose id is already held by a berth elsewhere takes a new id; and a link to an
     * anchor that no longer exists is dropped.
     */
    private void adopt(ServerLevel level) {
        if (Holds.inPlot(level, worldPosition)) {
            if (berth != null) {
                Trace.log("berth", "berth at {} is in a ship's plot: it keeps no record", Trace.pos(worldPosition));
                BerthRegistry.get(level).remove(berth.id());
                berth = null;
            }
            return;
        }

        // A block loaded without settings gets a blank record, so the steps below always have
        // settings to copy.
        if (berth == null) berth = Berth.create(berthId(), level.dimension(), worldPosition, null, null, "", 0, 0, 0, 0);
        BerthRegistry registry = BerthRegistry.get(level);
        Berth named = registry.byId(berthId());
        // The same id held at another position or in another dimension means the two blocks would
        // share one registry record.
        if (named != null && (!named.pos().equals(worldPosition) || !named.dimension().equals(level.dimension()))) {
            Trace.log(
                    "berth", "berth at {} shares id {} with the berth at {}: taking a new one",
                    Trace.pos(worldPosition), berthId, Trace.pos(named.pos())
            );
            berthId = UUID.randomUUID();
            // Clearing this makes the line below rebuild from this block's own settings, not take
            // the other berth's record.
            named   = null;
            berth   = Berth.load(settings(berth), berthId, level.dimension(), worldPosition).emptied();
        }
        //  The registry's record wins; otherwise the berth is rebuilt from its own settings here.
        berth = named != null ? named : Berth.load(settings(berth), berthId(), level.dimension(), worldPosition);
        WarpAnchorRegistry anchors = WarpAnchorRegistry.get(level);
        // A link to an anchor missing from the registry is dropped, so the berth reads as
        // unlinked.
        if (berth.anchor() != null && anchors.byId(berth.anchor()) == null) {
            Trace.log("berth", "berth at {} let go of an anchor that has gone", Trace.pos(worldPosition));
            berth = berth.withAnchor(null);
        }
        changed();
    }

    private static CompoundTag settings(Berth berth) {
        CompoundTag tag = new CompoundTag();
        berth.saveSettings(tag);
        return tag;
    }

    /** Takes an updated record of this berth; records of other berths are ignored. */
    public void take(Berth updated) {
        // berthId() may make an id here, and a fresh id can match no update.
        if (!updated.id().equals(berthId())) return;
        berth = updated;
        changed();
    }

    private void changed() {
        setChanged();
        // On the client, or with no record, the block is only marked dirty.
        if (!(level instanceof ServerLevel level) || berth == null) return;

        // A berth read from disk is not registered until onLoad has adopted it.
        if (adopted) BerthRegistry.get(level).register(berth);

        //  The block's state follows the berth's.
        BlockState blockState = getBlockState();
        // The state is written only when it differs, which avoids needless block updates. Flag 3
        // notifies neighbours and sends the change to clients.
        if (blockState.hasProperty(BerthBlock.STATE) && blockState.getValue(BerthBlock.STATE) != berth.state()) {
            level.setBlock(worldPosition, blockState.setValue(BerthBlock.STATE, berth.state()), 3);
        }
        // Resends the client packet so the screen's limits and names follow the record.
        sendData();
    }

    /** The block was broken: the berth is removed. */
    public void broken() {
        if (!(level instanceof ServerLevel level) || berth == null) return;
        Berths.removed(level.getServer(), berth);
        // Later calls do nothing once the record is gone.
        berth = null;
    }

    /** On a rising redstone edge, casts off the ship this berth holds. */
    public void signalled(boolean high) {
        // Power is tracked even on the client and with no berth, so the next edge is measured from
        // the real signal. It is also saved, so a signal still held after a reload is no new edge.
        boolean rising = high && !powered;
        powered = high;
        if (!rising || !(level instanceof ServerLevel level)) return;
        if (berth == null || !berth.state().holds()) return;

        Berths.castOff(level.getServer(), berth, "a redstone pulse");
    }

    /** Tells the player the berth's status. */
    public void describe(Player player) {
        // A block without a record is reported as aboard.
        if (berth == null) {
            AWLang.translate("gui.berth.aboard").sendStatus(player);
            return;
        }
        if (!(level instanceof ServerLevel level)) return;

        WarpAnchor anchor = berth.anchor() == null ? null
                : WarpAnchorRegistry.get(level).byId(berth.anchor());
        if (anchor == null) {
            AWLang.translate("gui.berth.unlinked").sendStatus(player);
            return;
        }
        // The switch must cover every berth state; a new state needs its own case here.
        String status = switch (berth.state()) {
            case EMPTY    -> berth.castOff() ? "gui.berth.status.cast_off" : "gui.berth.status.empty";
            case RESERVED -> "gui.berth.status.reserved";
            case DRAWING  -> "gui.berth.status.drawing";
            case MOORED   -> "gui.berth.status.moored";
        };
        AWLang.translate(status, anchor.displayName(), berth.shipName()).sendStatus(player);
    }

    //  Buffer and disk.

    /**
     * Saves the berth's id, settings and power state. A client packet also carries the server's
     * size limits and the names of the linked anchor and network.
     */
    @Override
    protected void write(
            CompoundTag       tag,
            HolderLookup.Provider registries,
            boolean           clientPacket
    ) {
        super.write(tag, registries, clientPacket);
        tag.putUUID(ID, berthId());
        // Settings are written only with a record; read uses the "Length" key to tell whether they
        // are there.
        if (berth != null) berth.saveSettings(tag);
        tag.putBoolean("Powered", powered);

        //  The client cannot read the server's config or registries, so it is sent what it shows.
        if (clientPacket && berth != null && level instanceof ServerLevel level) {
            tag.putInt("MaxLength", AWConfig.BERTH_MAX_LENGTH.get());
            tag.putInt("MaxWidth",  AWConfig.BERTH_MAX_WIDTH.get());
            tag.putInt("MaxHeight", AWConfig.BERTH_MAX_HEIGHT.get());
            WarpAnchor anchor = berth.anchor() == null ? null
                    : WarpAnchorRegistry.get(level).byId(berth.anchor());
            tag.putString("AnchorName", anchor == null ? "" : anchor.displayName());

            // A network with no name is sent as an empty string.
            String network = WarpNetworkRegistry.get(level).nameOf(berth.network());
            tag.putString("NetworkName", network == null ? "" : network);
        }
    }

    /** Reads what {@link #write} saved. A client packet without berth settings clears the berth. */
    @Override
    protected void read(
            CompoundTag       tag,
            HolderLookup.Provider registries,
            boolean           clientPacket
    ) {
        super.read(tag, registries, clientPacket);
        // A tag without an id keeps the current one.
        if (tag.hasUUID(ID)) berthId = tag.getUUID(ID);
        powered = tag.getBoolean("Powered");

        // Until the first such packet the screen shows the defaults, 512 for each limit and empty
        // names.
        if (clientPacket && tag.contains("MaxLength")) {
            maxLength  = tag.getInt("MaxLength");
            maxWidth   = tag.getInt("MaxWidth");
            maxHeight  = tag.getInt("MaxHeight");
            anchorName = tag.getString("AnchorName");
            networkName = tag.getString("NetworkName");
        }

        //  The level may not be set yet while a save is read; the overworld stands in until then.
        if (tag.contains("Length")) {
            berth = Berth.load(tag, berthId(), level == null ? Level.OVERWORLD : level.dimension(), worldPosition);
        } else if (clientPacket) {
            // Only a client packet clears the record. A save without settings leaves the current
            // record alone.
            berth = null;
        }
    }
}
