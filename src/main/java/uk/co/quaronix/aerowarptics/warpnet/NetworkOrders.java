/*
 * Carries out player and operator requests on warp networks: choosing or founding a network for a
 * machine, founding one on someone's behalf, renaming, adding and removing members, leaving,
 * handing over and disbanding. Each public method reads the current network from the registry and
 * checks permissions through NetworkRules. It then either returns a refusal notice or writes a
 * changed copy back through the registry and returns a notice for the caller to show. Refusals
 * after a permission or limit check go through refused, which logs who tried what before passing
 * the notice on; a missing network or a duplicate member returns its notice without logging.
 * Nothing is held between calls, since all state lives in the registry.
 */
package uk.co.quaronix.aerowarptics.warpnet;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.trace.Trace;

public final class NetworkOrders {

    private NetworkOrders() {
    }

    /**
     * Server limits for networks. A cap of 0 or below means no limit, because atCap only applies a
     * cap that is positive; NONE therefore leaves networks enabled with no limit on owned networks
     * or on members.
     */
    public record Caps(boolean enabled, int maxOwned, int maxMembers) {
        public static final Caps NONE = new Caps(true, 0, 0);
    }

    /**
     * Outcome of resolve: network is null when the machine ends up on no network, founded is true
     * only when this call created the network, and refused mirrors the notice.
     */
    public record Resolved(@Nullable UUID network, NetworkNotice notice, boolean founded) {
        public boolean refused() {
            return notice.refused();
        }
    }

    /**
     * Picks the network a machine should join from a typed name, founding the network when no
     * network has that name. A blank name clears the choice with no notice, and disabled networks
     * refuse. An existing network is joined if the machine's owner, or the actor for an unowned
     * machine, belongs to it. Otherwise a valid name is founded only by the machine's own owner
     * and only within maxOwned. Operators skip the membership check only for unowned machines, and
     * they always skip the owned cap.
     */
    public static Resolved resolve(WarpNetworkRegistry registry, @Nullable String typed,
                                   @Nullable UUID machineOwner, UUID actor, String actorName,
                                   boolean operator, Caps caps) {
        String name = NetworkRules.clean(typed);
        if (name.isEmpty()) {
            return new Resolved(null, NetworkNotice.NONE, false);
        }
        if (!caps.enabled()) {
            return unresolved(actor, "put a machine on \"" + name + "\"",
                    NetworkNotice.refusal("network.notice.disabled"));
        }
        // Membership is judged for the machine's owner, not the player typing; for example, a
        // member who edits a non-member's machine is refused.
        UUID subject = machineOwner != null ? machineOwner : actor;
        WarpNetwork existing = registry.byName(name);
        if (existing != null) {
            if (!NetworkRules.mayAttach(existing, subject, machineOwner == null && operator)) {
                return unresolved(actor, "put a machine of " + Trace.who(subject) + "'s on \"" + existing.name() + "\"",
                        NetworkNotice.refusal("network.notice.not_member", existing.name()));
            }
            return new Resolved(existing.id(), NetworkNotice.NONE, false);
        }
        // The name is checked for validity only at this point, so an existing network can still be
        // joined by its stored name; validity matters only when founding.
        if (!NetworkRules.validName(name)) {
            return unresolved(actor, "found \"" + name + "\"",
                    NetworkNotice.refusal("network.notice.name_invalid"));
        }
        if (!subject.equals(actor)) {
            return unresolved(actor, "found \"" + name + "\" from a machine of " + Trace.who(subject) + "'s",
                    NetworkNotice.refusal("network.notice.not_member", name));
        }
        // With maxOwned 3, an actor who already owns 3 networks is refused, while maxOwned 0 sets
        // no cap.
        if (!operator && NetworkRules.atCap(registry.countOwnedBy(actor), caps.maxOwned())) {
            return unresolved(actor, "found \"" + name + "\" (owns " + registry.countOwnedBy(actor)
                            + ", the most is " + caps.maxOwned() + ")",
                    NetworkNotice.refusal("network.notice.too_many"));
        }
        // create checks validity and the name key again and returns null if either fails; that
        // case is reported as name_taken.
        WarpNetwork founded = registry.create(name, actor, actorName);
        if (founded == null) {
            return unresolved(actor, "found \"" + name + "\"",
                    NetworkNotice.refusal("network.notice.name_taken", name));
        }
        Trace.log("network", "{} founded \"{}\" ({}); {} network(s) now",
                by(actor), founded.name(), founded.id(), registry.all().size());
        return new Resolved(founded.id(), NetworkNotice.NONE, true);
    }

    /**
     * Founds a network on an operator's behalf for the given owner, with no cap on how many
     * networks that owner holds. A taken name is reported in the holder's stored spelling, so
     * typing "alpha" when "Alpha" exists reports "Alpha".
     */
    public static NetworkNotice found(WarpNetworkRegistry registry, @Nullable String typed,
                                      UUID owner, String ownerName) {
        String name = NetworkRules.clean(typed);
        if (!NetworkRules.validName(name)) {
            return NetworkNotice.refusal("network.notice.name_invalid");
        }
        WarpNetwork holder = registry.byName(name);
        if (holder != null || registry.create(name, owner, ownerName) == null) {
            return NetworkNotice.refusal("network.notice.name_taken", holder == null ? name : holder.name());
        }
        Trace.log("network", "an operator founded \"{}\" for {}", name, Trace.who(owner));
        return NetworkNotice.NONE;
    }

    /**
     * Renames a network the actor owns, or any network for an operator. The target name may be
     * held by this same network, so that only its case or spacing changes, as in "Alpha" to
     * "ALPHA". Any other holder, or a false result from registry.rename, is reported as
     * name_taken.
     */
    public static NetworkNotice rename(WarpNetworkRegistry registry, UUID id,
                                       @Nullable UUID actor, boolean operator,
                                       @Nullable String typed) {
        WarpNetwork network = registry.byId(id);
        if (network == null) {
            return NetworkNotice.refusal("network.notice.gone");
        }
        if (!NetworkRules.mayManage(network, actor, operator)) {
            return refused(actor, "rename \"" + network.name() + "\"",
                    NetworkNotice.refusal("network.notice.not_owner"));
        }
        String name = NetworkRules.clean(typed);
        if (!NetworkRules.validName(name)) {
            return refused(actor, "rename \"" + network.name() + "\" to \"" + name + "\"",
                    NetworkNotice.refusal("network.notice.name_invalid"));
        }
        WarpNetwork holder = registry.byName(name);
        if ((holder != null && !holder.id().equals(id)) || !registry.rename(id, name)) {
            return refused(actor, "rename \"" + network.name() + "\" to \"" + name + "\"",
                    NetworkNotice.refusal("network.notice.name_taken", holder == null ? name : holder.name()));
        }
        // network is the copy read before the rename, so network.name() still gives the old name
        // here.
        Trace.log("network", "{} renamed \"{}\" to \"{}\" ({})", by(actor), network.name(), name, id);
        return NetworkNotice.done("network.notice.renamed", name);
    }

    /**
     * Adds a player after the owner or operator check. Two limits apply: caps.maxMembers counts
     * the owner through size(), while MAX_MEMBERS counts only the members map, the same limit used
     * when loading and sending networks. For example, maxMembers 5 with the owner and 4 members
     * gives size 5, so the add is refused.
     */
    public static NetworkNotice add(WarpNetworkRegistry registry, UUID id,
                                    @Nullable UUID actor, boolean operator,
                                    UUID player, String playerName, Caps caps) {
        WarpNetwork network = registry.byId(id);
        if (network == null) {
            return NetworkNotice.refusal("network.notice.gone");
        }
        if (!NetworkRules.mayManage(network, actor, operator)) {
            return refused(actor, "add " + playerName + " to \"" + network.name() + "\"",
                    NetworkNotice.refusal("network.notice.not_owner"));
        }
        // has also matches the owner, so adding the owner is reported as already a member.
        if (network.has(player)) {
            return NetworkNotice.refusal("network.notice.already_member", playerName);
        }
        if (NetworkRules.atCap(network.size(), caps.maxMembers()) || network.members().size() >= WarpNetwork.MAX_MEMBERS) {
            return refused(actor, "add " + playerName + " to \"" + network.name() + "\" (holds " + network.size()
                            + ", the most is " + caps.maxMembers() + ")",
                    NetworkNotice.refusal("network.notice.full"));
        }
        // network still holds the copy from before the add, hence size() + 1 in the log.
        registry.update(network.withMember(player, playerName));
        Trace.log("network", "{} added {} to \"{}\"; {} in it now",
                by(actor), playerName, network.name(), network.size() + 1);
        return NetworkNotice.done("network.notice.added", playerName);
    }

    public static NetworkNotice remove(WarpNetworkRegistry registry, UUID id,
                                       @Nullable UUID actor, boolean operator, UUID player) {
        WarpNetwork network = registry.byId(id);
        if (network == null) {
            return NetworkNotice.refusal("network.notice.gone");
        }
        if (!NetworkRules.mayManage(network, actor, operator)) {
            return refused(actor, "remove " + Trace.who(player) + " from \"" + network.name() + "\"",
                    NetworkNotice.refusal("network.notice.not_owner"));
        }
        return takeOut(registry, network, actor, player);
    }

    /**
     * A player takes themselves out; takeOut refuses the owner and non-members, and nothing else
     * is checked.
     */
    public static NetworkNotice leave(WarpNetworkRegistry registry, UUID id, UUID actor) {
        WarpNetwork network = registry.byId(id);
        if (network == null) {
            return NetworkNotice.refusal("network.notice.gone");
        }
        return takeOut(registry, network, actor, actor);
    }

    /**
     * The owner check has to come first: the owner is never in the members map, so without this
     * check the owner would get not_member instead of owner_stays. The member's stored display
     * name is used in both the log and the notice.
     */
    private static NetworkNotice takeOut(WarpNetworkRegistry registry, WarpNetwork network,
                                         @Nullable UUID actor, UUID player) {
        if (network.isOwnedBy(player)) {
            return NetworkNotice.refusal("network.notice.owner_stays");
        }
        String known = network.members().get(player);
        if (known == null) {
            return NetworkNotice.refusal("network.notice.not_member", network.name());
        }
        registry.update(network.withoutMember(player));
        Trace.log("network", "{} took {} out of \"{}\"; {} in it now",
                by(actor), known, network.name(), network.size() - 1);
        return NetworkNotice.done("network.notice.removed", known);
    }

    /**
     * Hands a network to a new owner, checking only that the network still exists. withOwner keeps
     * the old owner as a member and takes the new owner out of the members map.
     */
    public static NetworkNotice transfer(WarpNetworkRegistry registry, UUID id,
                                         UUID newOwner, String newOwnerName) {
        WarpNetwork network = registry.byId(id);
        if (network == null) {
            return NetworkNotice.refusal("network.notice.gone");
        }
        registry.update(network.withOwner(newOwner, newOwnerName));
        Trace.log("network", "\"{}\" handed from {} to {}",
                network.name(), network.ownerName(), newOwnerName);
        return NetworkNotice.NONE;
    }

    /**
     * Deletes a network after the owner or operator check; the copy read first still supplies its
     * name and size for the log.
     */
    public static NetworkNotice disband(WarpNetworkRegistry registry, UUID id,
                                        @Nullable UUID actor, boolean operator) {
        WarpNetwork network = registry.byId(id);
        if (network == null) {
            return NetworkNotice.refusal("network.notice.gone");
        }
        if (!NetworkRules.mayManage(network, actor, operator)) {
            return refused(actor, "disband \"" + network.name() + "\"",
                    NetworkNotice.refusal("network.notice.not_owner"));
        }
        registry.remove(id);
        Trace.log("network", "{} disbanded \"{}\" ({}, {} in it)",
                by(actor), network.name(), id, network.size());
        return NetworkNotice.NONE;
    }

    /**
     * Logs the refusal and wraps it with no network and founded set to false.
     */
    private static Resolved unresolved(UUID actor, String what, NetworkNotice notice) {
        return new Resolved(null, refused(actor, what, notice), false);
    }

    /**
     * In log lines, a null actor is shown as an operator.
     */
    private static String by(@Nullable UUID actor) {
        return actor == null ? "an operator" : Trace.who(actor);
    }

    /**
     * Logs who was denied what, with the notice key, and returns the same notice so that callers
     * can return it directly.
     */
    private static NetworkNotice refused(@Nullable UUID actor, String what, NetworkNotice notice) {
        Trace.log("network", "{} may not {}: {}", by(actor), what, notice.key());
        return notice;
    }
}
