/*
 * Immutable value for one warp network: its id, display name, owner, and a map from the other
 * members to their last known names. Changes produce new copies through the with methods, and the
 * registry stores those copies. The constructor keeps the owner out of the members map, so size()
 * is always one more than that map. The same value is written to NBT for saving and to a network
 * buffer for syncing, and both paths cap the members at MAX_MEMBERS.
 */
package uk.co.quaronix.aerowarptics.warpnet;

import io.netty.handler.codec.DecoderException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

public record WarpNetwork(UUID id, String name, UUID owner, String ownerName,
                          Map<UUID, String> members) {

    /**
     * Greatest number of members, not counting the owner, that are kept when a network is loaded
     * or sent.
     */
    public static final int MAX_MEMBERS = 256;

    /**
     * Longest name string written or read on the wire; longer names are cut before writing.
     */
    private static final int NAME_LENGTH = 32;

    public static final StreamCodec<RegistryFriendlyByteBuf, WarpNetwork> STREAM_CODEC =
            StreamCodec.of(WarpNetwork::encode, WarpNetwork::decode);

    /**
     * Normalises every copy. Null names and null member names become empty. Members are copied
     * into an insertion-ordered map, so later changes to the caller's map do not reach this value.
     * The owner is then dropped from that map, and the result is read-only.
     */
    public WarpNetwork {
        Objects.requireNonNull(id, "a network has an id");
        Objects.requireNonNull(owner, "a network has an owner");
        name = name == null ? "" : name;
        ownerName = ownerName == null ? "" : ownerName;
        Map<UUID, String> copy = new LinkedHashMap<>();
        if (members != null) {
            members.forEach((player, known) -> copy.put(player, known == null ? "" : known));
        }
        copy.remove(owner);
        members = Collections.unmodifiableMap(copy);
    }

    public static WarpNetwork create(UUID id, String name, UUID owner, String ownerName) {
        return new WarpNetwork(id, name, owner, ownerName, Map.of());
    }

    public WarpNetwork withName(String newName) {
        return new WarpNetwork(id, newName, owner, ownerName, members);
    }

    /**
     * Putting an existing member again only refreshes the stored name, and the constructor
     * discards the owner if passed here.
     */
    public WarpNetwork withMember(UUID player, String playerName) {
        Map<UUID, String> next = new LinkedHashMap<>(members);
        next.put(player, playerName);
        return new WarpNetwork(id, name, owner, ownerName, next);
    }

    public WarpNetwork withoutMember(UUID player) {
        Map<UUID, String> next = new LinkedHashMap<>(members);
        next.remove(player);
        return new WarpNetwork(id, name, owner, ownerName, next);
    }

    /**
     * The old owner becomes a plain member and the new owner leaves the members map. For example,
     * owner A with members {B, C} handed to B gives owner B with members {C, A}.
     */
    public WarpNetwork withOwner(UUID newOwner, String newOwnerName) {
        Map<UUID, String> next = new LinkedHashMap<>(members);
        next.put(owner, ownerName);
        next.remove(newOwner);
        return new WarpNetwork(id, name, newOwner, newOwnerName, next);
    }

    public boolean isOwnedBy(@Nullable UUID player) {
        return owner.equals(player);
    }

    /**
     * Unlike isOwnedBy, this counts the owner as well as the members; null is never a member.
     */
    public boolean has(@Nullable UUID player) {
        return player != null && (owner.equals(player) || members.containsKey(player));
    }

    public int size() {
        return 1 + members.size();
    }

    /**
     * Members are saved in the map's insertion order.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Name", name);
        tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        ListTag list = new ListTag();
        members.forEach((player, known) -> {
            CompoundTag member = new CompoundTag();
            member.putUUID("Id", player);
            member.putString("Name", known);
            list.add(member);
        });
        tag.put("Members", list);
        return tag;
    }

    /**
     * Returns null for a record with no Id, no Owner or a blank name. Member entries without an Id
     * are skipped, and reading stops once MAX_MEMBERS entries are kept. A member entry carrying
     * the owner's id is dropped by the constructor.
     */
    @Nullable
    public static WarpNetwork load(CompoundTag tag) {
        if (!tag.hasUUID("Id") || !tag.hasUUID("Owner") || tag.getString("Name").isBlank()) {
            return null;
        }
        Map<UUID, String> members = new LinkedHashMap<>();
        ListTag list = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size() && members.size() < MAX_MEMBERS; i++) {
            CompoundTag member = list.getCompound(i);
            if (member.hasUUID("Id")) {
                members.put(member.getUUID("Id"), member.getString("Name"));
            }
        }
        return new WarpNetwork(tag.getUUID("Id"), tag.getString("Name"), tag.getUUID("Owner"),
                tag.getString("OwnerName"), members);
    }

    /**
     * Names are cut to NAME_LENGTH so they fit the limit that decode reads with, and at most
     * MAX_MEMBERS entries are sent. The written counter stops the loop after count entries, so the
     * entries written match the count written.
     */
    private static void encode(RegistryFriendlyByteBuf buf, WarpNetwork network) {
        buf.writeUUID(network.id);
        buf.writeUtf(cut(network.name), NAME_LENGTH);
        buf.writeUUID(network.owner);
        buf.writeUtf(cut(network.ownerName), NAME_LENGTH);
        int count = Math.min(network.members.size(), MAX_MEMBERS);
        buf.writeVarInt(count);
        int written = 0;
        for (Map.Entry<UUID, String> member : network.members.entrySet()) {
            if (written++ >= count) {
                break;
            }
            buf.writeUUID(member.getKey());
            buf.writeUtf(cut(member.getValue()), NAME_LENGTH);
        }
    }

    private static WarpNetwork decode(RegistryFriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        String name = buf.readUtf(NAME_LENGTH);
        UUID owner = buf.readUUID();
        String ownerName = buf.readUtf(NAME_LENGTH);
        int count = buf.readVarInt();
        // A count outside 0 to MAX_MEMBERS fails decoding before any member is read.
        if (count < 0 || count > MAX_MEMBERS) {
            throw new DecoderException("A network of " + count + " members; the most is " + MAX_MEMBERS);
        }
        Map<UUID, String> members = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            members.put(buf.readUUID(), buf.readUtf(NAME_LENGTH));
        }
        return new WarpNetwork(id, name, owner, ownerName, members);
    }

    private static String cut(String text) {
        return text.length() > NAME_LENGTH ? text.substring(0, NAME_LENGTH) : text;
    }
}
