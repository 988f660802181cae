package uk.co.quaronix.aerowarptics.anchor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warpnet.NetworkRules;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworks;

/**
 * The block entity of a warp anchor. It holds the anchor's settings and keeps its record in the
 * {@link WarpAnchorRegistry} while the block stands, so the anchor is known where its chunk is not
 * loaded. The client is sent the settings and the network's name.
 */
public class WarpAnchorBlockEntity extends SmartBlockEntity {

    /** How far above the anchor an arriving ship is put, in blocks, until set otherwise. */
    private static final int DEFAULT_ARRIVAL_HEIGHT = 16;

    private static final String ID = "AnchorId";

    @Nullable
    private UUID anchorId;
    private String displayName = "";
    @Nullable
    private UUID network;
    /** A network saved as a label rather than an id, taken up on the first server tick. */
    @Nullable
    private String networkLabel;
    @Nullable
    private UUID owner;
    private WarpAnchorAccess access = WarpAnchorAccess.PRIVATE;
    private int arrivalHeight = DEFAULT_ARRIVAL_HEIGHT;
    /** Set on the first server tick; only then is the record registered. */
    private boolean adopted;

    /** Sent by the server in client packets. */
    private String networkName = "";

    public WarpAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.WARP_ANCHOR.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /** This anchor's id, made up on first use and saved from then on. */
    public UUID anchorId() {
        if (anchorId == null) {
            anchorId = UUID.randomUUID();
            setChanged();
        }
        return anchorId;
    }

    /** The name of the anchor's network, as the server last sent it; empty for none. */
    public String networkName() {
        return networkName;
    }

    /** Set down by a player: they own it, and it takes the item's name. */
    void placedBy(Player player, ItemStack stack) {
        owner = player.getUUID();
        displayName = stack.getHoverName().getString();
        changed();
    }

    /** The anchor's network let it go: it stands on no network from now on. */
    public void leaveNetwork() {
        if (network == null) return;
        Trace.log(Trace.ANCHOR, "anchor at {} left network {}", Trace.pos(worldPosition), network);
        network = null;
        changed();
    }

    /** The first tick with a level: the anchor takes its registry record. */
    @Override
    public void initialize() {
        super.initialize();
        if (level instanceof ServerLevel server && !adopted) {
            adopted = true;
            adopt(server);
        }
    }

    /**
     * Brings the anchor in line with the registry. An id already held by an anchor elsewhere is
     * replaced; a network the registry took the anchor off while it was away stays off; a network
     * saved as a label is taken up under the owner; a network that is gone, or that no longer has
     * the owner, is dropped.
     */
    private void adopt(ServerLevel level) {
        WarpAnchor kept = WarpAnchorRegistry.get(level).byId(anchorId());
        if (kept != null && (!kept.pos().equals(worldPosition) || !kept.isInSameDimension(level))) {
            Trace.log(Trace.ANCHOR, "anchor at {} shares id {} with the anchor at {}: taking a new one",
                    Trace.pos(worldPosition), anchorId, Trace.pos(kept.pos()));
            anchorId = UUID.randomUUID();
            kept = null;
        }
        if (kept != null) network = kept.network();
        if (networkLabel != null) {
            network = WarpNetworks.adopt(level, networkLabel, owner, Trace.who(owner), "anchor at " + Trace.pos(worldPosition));
            networkLabel = null;
        }
        if (network != null && !NetworkRules.mayStay(WarpNetworkRegistry.get(level).byId(network), owner)) {
            Trace.log(Trace.ANCHOR, "anchor at {} let go of network {}: it is gone or its owner left it",
                    Trace.pos(worldPosition), network);
            network = null;
        }
        changed();
    }

    private void changed() {
        setChanged();
        if (!(level instanceof ServerLevel server) || !adopted) return;
        WarpAnchorRegistry.get(server).register(new WarpAnchor(anchorId(), displayName, worldPosition,
                server.dimension(), network, owner, access, arrivalHeight));
        sendData();
    }

    /** The block was broken: its record goes. */
    @Override
    public void remove() {
        super.remove();
        if (level instanceof ServerLevel server && anchorId != null) {
            WarpAnchorRegistry.get(server).remove(anchorId);
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putUUID(ID, anchorId());
        WarpAnchor.saveSettings(tag, displayName, network, owner, access, arrivalHeight);
        // The client cannot read the network registry, so it is sent the name it shows.
        if (clientPacket && level instanceof ServerLevel server) {
            tag.putString("NetworkName", WarpNetworkRegistry.get(server).nameOf(network));
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.hasUUID(ID)) anchorId = tag.getUUID(ID);
        displayName = tag.getString("Name");
        network = tag.hasUUID("Network") ? tag.getUUID("Network") : null;
        networkLabel = tag.getTagType("Network") == Tag.TAG_STRING ? tag.getString("Network") : null;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        access = WarpAnchorAccess.byName(tag.getString("Access"));
        arrivalHeight = tag.contains("ArrivalHeight") ? tag.getInt("ArrivalHeight") : DEFAULT_ARRIVAL_HEIGHT;
        if (clientPacket) networkName = tag.getString("NetworkName");
    }
}
