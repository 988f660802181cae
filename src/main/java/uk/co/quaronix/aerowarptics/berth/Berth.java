package uk.co.quaronix.aerowarptics.berth;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.warpnet.Membership;

/**
 * One berth: a parking box in a dimension, offset from the block it
 * belongs to, holding at most one ship.
 *
 * <p>Pure data - the block-authored settings and the current moor.
 *
 * @param id          stable identity, persisted in NBT
 * @param name        what the player calls this berth; blank reads as
 *                    an automatic name
 * @param dimension   where the berth stands
 * @param pos         the block the berth is offset from
 * @param anchor      the vessel anchor, if any
 * @param owner       whoever built it, for {@link BerthReserve#OWNER owner-reserved}
 *                    berths
 * @param ownerName   display name of the owner, for inspection
 * @param offsetX     berth centre offset along x
 * @param offsetY     berth floor offset along y
 * @param offsetZ     berth centre offset along z
 * @param length      along the berth's axis
 * @param width       across the berth
 * @param height      above the floor
 * @param yaw         the berth's axis
 * @param priority    order for equal-size candidates
 * @param enabled     false retires the berth without forgetting it
 * @param sternFirst  stern-in berth (false is bow-in, the default)
 * @param tractor     tractor allowed
 * @param reserve     who may dock at all
 * @param network     the Warpnet reserved for, when {@code reserve} is
 *                    {@link BerthReserve#NETWORK}
 * @param state       the current moor's phase
 * @param ship        the ship this berth is claimed by or holds
 * @param shipName    display text for that ship
 * @param until       game time a reservation lapses at
 * @param castOff     the berth was let go and is free for re-assignment
 *                    to its last ship
 */
public record Berth(
        UUID id,
        String name,
        ResourceKey<Level> dimension,
        BlockPos pos,
        @Nullable UUID anchor,
        @Nullable UUID owner,
        String ownerName,
        int offsetX,
        int offsetY,
        int offsetZ,
        int length,
        int width,
        int height,
        int yaw,
        int priority,
        boolean enabled,
        boolean sternFirst,
        boolean tractor,
        BerthReserve reserve,
        @Nullable UUID network,
        BerthState state,
        @Nullable UUID ship,
        String shipName,
        long until,
        boolean castOff
) {

    /**
     * Every constructor call, including load, withSettings and the state transitions, passes
     * through here, so no Berth holds unnormalised settings or an inconsistent moor.
     */
    public Berth {
        name = BerthRules.name(name);
        ownerName = ownerName == null ? "" : ownerName;
        shipName = shipName == null ? "" : shipName;
        // Copied to immutable so a mutable position the caller keeps cannot change the record.
        pos = pos.immutable();
        offsetX = BerthRules.offset(offsetX);
        offsetY = BerthRules.offset(offsetY);
        offsetZ = BerthRules.offset(offsetZ);
        length = BerthRules.size(length, BerthRules.HARD_MAX_SIZE);
        width = BerthRules.size(width, BerthRules.HARD_MAX_SIZE);
        height = BerthRules.size(height, BerthRules.HARD_MAX_SIZE);
        yaw = BerthRules.yaw(yaw);
        priority = BerthRules.priority(priority);
        reserve = reserve == null ? BerthReserve.ANYONE : reserve;
        state = state == null ? BerthState.EMPTY : state;
        // Keep the state machine's invariants whatever the callers passed.
        if (ship == null) {
            state = BerthState.EMPTY;
            shipName = "";
            until = 0L;
            castOff = false;
        }
        // until means something only while RESERVED; elsewhere it is zeroed so no stale lapse time
        // is saved.
        if (state != BerthState.RESERVED)
            until = 0L;
        // castOff can only be true on an EMPTY berth that still names its last ship.
        if (state != BerthState.EMPTY)
            castOff = false;
    }

    /** A new berth 24 long, 13 wide and 13 tall, enabled and open to anyone. */
    public static Berth create(UUID id, ResourceKey<Level> dimension, BlockPos pos, @Nullable UUID anchor,
                               @Nullable UUID owner, String ownerName, int offsetX, int offsetY, int offsetZ,
                               int yaw) {
        // These defaults (and tractor on) are repeated as load's fallbacks and must stay in step.
        return new Berth(id, "", dimension, pos, anchor, owner, ownerName, offsetX, offsetY, offsetZ,
                BerthRules.DEFAULT_LENGTH, BerthRules.DEFAULT_WIDTH, BerthRules.DEFAULT_HEIGHT, yaw,
                BerthRules.DEFAULT_PRIORITY, true, false, true, BerthReserve.ANYONE,
                null, BerthState.EMPTY, null, "", 0L, false);
    }

    /** The berth's parking box in world space. */
    public BerthBox box() {
        // x and z gain 0.5 to centre on the block; y does not, as offsetY is the floor. Example:
        // pos (10, 64, -3), offset (0, 1, 5) gives (10.5, 65, 2.5).
        return new BerthBox(pos.getX() + 0.5 + offsetX, pos.getY() + offsetY, pos.getZ() + 0.5 + offsetZ,
                length, width, height, yaw);
    }

    /** The label every message and row uses. */
    public String displayName() {
        // First four hex digits of the id, e.g. "Berth-1f3a"; two berths may share such a name.
        return name.isBlank() ? "Berth-" + id.toString().substring(0, 4) : name;
    }

    public boolean isOwnedBy(@Nullable UUID player) {
        // A null player never owns, and an ownerless berth is owned by nobody.
        return owner != null && owner.equals(player);
    }

    /** Whether {@code player} may dock here at all. */
    public boolean permits(@Nullable UUID player, Membership memberships) {
        // A null player or a berth without a network never counts as a member.
        return BerthAccess.permits(reserve, isOwnedBy(player),
                player != null && network != null && memberships.isMember(network, player));
    }

    /** Free for assignment now: enabled, and empty without cast-off or with a lapsed reservation. */
    public boolean free(long now) {
        if (!enabled)
            return false;
        return switch (state) {
            // A cast-off berth is kept back for its last ship; BerthAssign lets only that ship
            // take it.
            case EMPTY -> !castOff;
            // A reservation lapses at until itself: until 2000 is free at now 2000.
            case RESERVED -> until <= now;
            case DRAWING, MOORED -> false;
        };
    }

    /** Whether the named ship is this berth's claim or tenant. */
    public boolean concerns(@Nullable UUID other) {
        return ship != null && ship.equals(other);
    }

    private Berth occupied(BerthState newState, @Nullable UUID newShip, String newShipName, long newUntil, boolean newCastOff) {
        return new Berth(id, name, dimension, pos, anchor, owner, ownerName, offsetX, offsetY, offsetZ,
                length, width, height, yaw, priority, enabled, sternFirst, tractor, reserve,
                network, newState, newShip, newShipName, newUntil, newCastOff);
    }

    /** Claimed for a ship heading in; lapses at {@code lapsesAt}. */
    public Berth reserved(UUID forShip, String forName, long lapsesAt) {
        return occupied(BerthState.RESERVED, forShip, forName, lapsesAt, false);
    }

    /** The approach has begun - bars every other ship. */
    public Berth drawing(UUID caught, String caughtName) {
        return occupied(BerthState.DRAWING, caught, caughtName, 0L, false);
    }

    /** The vessel rests here. */
    public Berth moored(UUID held, String heldName) {
        return occupied(BerthState.MOORED, held, heldName, 0L, false);
    }

    /** Cast off: emptied, the tenant kept. */
    public Berth letGo() {
        // With no ship there is no tenant to keep, so the berth is returned unchanged.
        return ship == null ? this : occupied(BerthState.EMPTY, ship, shipName, 0L, true);
    }

    /** Fully emptied, nobody excepted. */
    public Berth emptied() {
        return occupied(BerthState.EMPTY, null, "", 0L, false);
    }

    public Berth withAnchor(@Nullable UUID newAnchor) {
        return new Berth(id, name, dimension, pos, newAnchor, owner, ownerName, offsetX, offsetY, offsetZ,
                length, width, height, yaw, priority, enabled, sternFirst, tractor, reserve,
                network, state, ship, shipName, until, castOff);
    }

    /**
     * Drops the network: a network-reserved berth becomes
     * owner-reserved instead.
     */
    public Berth withoutNetwork() {
        // Without a network no membership can be checked, so only the owner passes either way;
        // OWNER states that outright.
        return new Berth(id, name, dimension, pos, anchor, owner, ownerName, offsetX, offsetY, offsetZ,
                length, width, height, yaw, priority, enabled, sternFirst, tractor,
                reserve == BerthReserve.NETWORK ? BerthReserve.OWNER : reserve,
                null, state, ship, shipName, until, castOff);
    }

    /** Every block-authored setting at once. */
    public Berth withSettings(String newName, int newOffsetX, int newOffsetY, int newOffsetZ,
                              int newLength, int newWidth, int newHeight, int newYaw, int newPriority,
                              boolean newEnabled, boolean newSternFirst, boolean newTractor,
                              BerthReserve newReserve, @Nullable UUID newNetwork) {
        // Goes through the constructor, so the new settings are normalised; the moor is kept as it
        // was.
        return new Berth(id, newName, dimension, pos, anchor, owner, ownerName, newOffsetX, newOffsetY, newOffsetZ,
                newLength, newWidth, newHeight, newYaw, newPriority, newEnabled, newSternFirst, newTractor,
                newReserve, newNetwork, state, ship, shipName, until, castOff);
    }

    // --- persistence ---------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Dimension", dimension.location().toString());
        tag.put("Pos", NbtUtils.writeBlockPos(pos));
        // saveSettings leaves out Id, Dimension and Pos; the four-argument load takes those from
        // its caller.
        saveSettings(tag);
        return tag;
    }

    /** The other half of {@link #save}. */
    public void saveSettings(CompoundTag tag) {
        tag.putString("Name", name);
        if (anchor != null)
            tag.putUUID("Anchor", anchor);
        if (owner != null)
            tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        tag.putInt("OffsetX", offsetX);
        tag.putInt("OffsetY", offsetY);
        tag.putInt("OffsetZ", offsetZ);
        tag.putInt("Length", length);
        tag.putInt("Width", width);
        tag.putInt("Height", height);
        tag.putInt("Yaw", yaw);
        tag.putInt("Priority", priority);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("SternFirst", sternFirst);
        tag.putBoolean("Tractor", tractor);
        tag.putString("Reserve", reserve.name());
        if (network != null)
            tag.putUUID("NetworkId", network);
        tag.putString("State", state.name());
        if (ship != null) {
            tag.putUUID("Ship", ship);
            // ShipName is written only with a ship; without one the constructor blanks it anyway.
            tag.putString("ShipName", shipName);
        }
        tag.putLong("Until", until);
        tag.putBoolean("CastOff", castOff);
    }

    /** Null when the tag names no readable dimension or position. */
    @Nullable
    public static Berth load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.contains("Pos"))
            return null;
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("Dimension"));
        BlockPos pos = NbtUtils.readBlockPos(tag, "Pos").orElse(null);
        if (dimensionId == null || pos == null)
            return null;
        return load(tag, tag.getUUID("Id"), ResourceKey.create(Registries.DIMENSION, dimensionId), pos);
    }

    /**
     * Reads the settings and moor; a missing size, priority, enabled or
     * tractor flag falls back to the defaults of {@link #create}.
     */
    public static Berth load(CompoundTag tag, UUID id, ResourceKey<Level> dimension, BlockPos pos) {
        // Absent Enabled and Tractor read as true; other absent fields take the tag's zero, empty
        // or false values.
        return new Berth(id, tag.getString("Name"), dimension, pos,
                tag.hasUUID("Anchor") ? tag.getUUID("Anchor") : null,
                tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                tag.getString("OwnerName"),
                tag.getInt("OffsetX"), tag.getInt("OffsetY"), tag.getInt("OffsetZ"),
                tag.contains("Length") ? tag.getInt("Length") : BerthRules.DEFAULT_LENGTH,
                tag.contains("Width") ? tag.getInt("Width") : BerthRules.DEFAULT_WIDTH,
                tag.contains("Height") ? tag.getInt("Height") : BerthRules.DEFAULT_HEIGHT,
                tag.getInt("Yaw"),
                tag.contains("Priority") ? tag.getInt("Priority") : BerthRules.DEFAULT_PRIORITY,
                !tag.contains("Enabled") || tag.getBoolean("Enabled"),
                tag.getBoolean("SternFirst"),
                !tag.contains("Tractor") || tag.getBoolean("Tractor"),
                BerthReserve.byName(tag.getString("Reserve")),
                tag.hasUUID("NetworkId") ? tag.getUUID("NetworkId") : null,
                BerthState.byName(tag.getString("State")),
                tag.hasUUID("Ship") ? tag.getUUID("Ship") : null,
                tag.getString("ShipName"),
                tag.getLong("Until"),
                tag.getBoolean("CastOff"));
    }

    @Override
    public @Nullable UUID anchor() {
        return anchor;
    }

    @Override
    public @Nullable UUID owner() {
        return owner;
    }

    @Override
    public @Nullable UUID network() {
        return network;
    }

    @Override
    public @Nullable UUID ship() {
        return ship;
    }
}
