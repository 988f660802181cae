package uk.co.quaronix.aerowarptics.warpnet;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * A reason a warp network order was refused, or the done line for one that landed. The rules
 * speak in keys; whoever reads them decides the words.
 *
 * <p>Keys live under {@code network.notice.*}.
 *
 * @param key a {@code network.notice.*} key
 * @param arg one substitution, or empty
 * @param refused true for why it was refused, false for a done line
 */
public record NetworkNotice(String key, String arg, boolean refused) {

    /** The empty notice: nothing refused, nothing said. */
    public static final NetworkNotice NONE = new NetworkNotice("", "", false);

    // Refusals.

    /** The name is not allowed. */
    public static final String NAME_INVALID = "network.notice.name_invalid";

    /** Another network already has that name. */
    public static final String NAME_TAKEN = "network.notice.name_taken";

    /** The player is not a member of the network. */
    public static final String NOT_MEMBER = "network.notice.not_member";

    /** The order is for a network the speaker does not own. */
    public static final String NOT_OWNER = "network.notice.not_owner";

    /** The player is in too many networks. */
    public static final String TOO_MANY = "network.notice.too_many";

    /** The network has no room for another member. */
    public static final String FULL = "network.notice.full";

    /** No such player. */
    public static final String NO_PLAYER = "network.notice.no_player";

    /** The player is already a member. */
    public static final String ALREADY_MEMBER = "network.notice.already_member";

    /** The owner cannot be removed. */
    public static final String OWNER_STAYS = "network.notice.owner_stays";

    /** No such network. */
    public static final String GONE = "network.notice.gone";

    /** Warp networks are disabled. */
    public static final String DISABLED = "network.notice.disabled";

    // Done.

    /** A player was added. */
    public static final String ADDED = "network.notice.added";

    /** A player was removed. */
    public static final String REMOVED = "network.notice.removed";

    /** A network was renamed. */
    public static final String RENAMED = "network.notice.renamed";

    /** Every notice key. */
    public static final List<String> KEYS = List.of(
        NAME_INVALID, NAME_TAKEN, NOT_MEMBER, NOT_OWNER, TOO_MANY, FULL, NO_PLAYER,
        ALREADY_MEMBER, OWNER_STAYS, GONE, DISABLED, ADDED, REMOVED, RENAMED);

    private static final int KEY_LENGTH = 64;
    private static final int ARG_LENGTH = 64;

    /** A null key or argument becomes empty. */
    public NetworkNotice {
        // Normalising here means present(), encode and key lookups never see a null.
        key = key == null ? "" : key;
        arg = arg == null ? "" : arg;
    }

    public static NetworkNotice refusal(String key) {
        return new NetworkNotice(key, "", true);
    }

    public static NetworkNotice refusal(String key, @Nullable String arg) {
        return new NetworkNotice(key, arg, true);
    }

    public static NetworkNotice done(String key, @Nullable String arg) {
        return new NetworkNotice(key, arg, false);
    }

    /**
     * NONE, and any notice whose key is empty, is not present.
     */
    public boolean present() {
        return !key.isEmpty();
    }

    /** A key over the limit is sent empty; an argument over the limit is cut to it. */
    public static void encode(FriendlyByteBuf buf, NetworkNotice notice) {
        // A key that is too long is sent empty rather than cut, so the receiver decodes a notice
        // that is not present instead of a wrong key.
        buf.writeUtf(notice.key.length() > KEY_LENGTH ? "" : notice.key, KEY_LENGTH);
        // The argument is cut to the limit because writeUtf rejects a string longer than its
        // maximum length.
        buf.writeUtf(notice.arg.length() > ARG_LENGTH
            ? notice.arg.substring(0, ARG_LENGTH) : notice.arg, ARG_LENGTH);
        buf.writeBoolean(notice.refused);
    }

    public static NetworkNotice decode(FriendlyByteBuf buf) {
        // Fields are read in the order encode writes them (key, argument, flag), with the same
        // limits.
        return new NetworkNotice(buf.readUtf(KEY_LENGTH), buf.readUtf(ARG_LENGTH),
            buf.readBoolean());
    }
}
