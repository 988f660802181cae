/*
 * Registers an op-level-2 `network` command tree for listing, inspecting, founding, renaming,
 * changing members of, transferring and disbanding warp networks. Most handlers first resolve the
 * network from WarpNetworkRegistry through named(). They then pass the change to NetworkOrders
 * with the source's player id (null from a non-player source) and a literal true, and turn the
 * returned NetworkNotice into a broadcast success line or a red failure through said(). Machines
 * are detached or renames reported to WarpNetworks only after an order was not refused. Each
 * handler returns how many actions succeeded, so a selector matching three players with one
 * refusal yields 2.
 */
package uk.co.quaronix.aerowarptics.warpnet;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.gate.RiftGateRegistry;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The {@code network} command node. Every action is gated on op level 2 and goes through
 * {@link NetworkOrders}.
 *
 * <p>A successful action is sent with {@code broadcastToAdmins=true}, while every refusal goes
 * to {@code sendFailure}.
 */
public final class NetworkCommands {

    /** Suggests the registry's network names, quoted where needed. */
    private static final SuggestionProvider<CommandSourceStack> NAMES = (context, builder) ->
        SharedSuggestionProvider.suggest(
            WarpNetworkRegistry.get(context.getSource().getServer()).all().stream()
                .map(network -> quoted(network.name())), builder);

    /**
     * Everything here is static; the class is never instantiated.
     */
    private NetworkCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The requires check sits on the root literal, so it guards every subcommand. A bare
        // `network` runs the same handler as `network list`. Network names use
        // StringArgumentType.string(), so names with spaces must be quoted, which is what NAMES
        // suggests through quoted(). The owner and players arguments accept selectors that can
        // resolve to several profiles; create and owner narrow that to one through one().
        return Commands.literal("network")
            .requires(source -> source.hasPermission(2))
            .executes(NetworkCommands::list)
            .then(Commands.literal("list").executes(NetworkCommands::list))
            .then(Commands.literal("info")
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NAMES)
                    .executes(NetworkCommands::info)))
            .then(Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.string())
                    .then(Commands.argument("owner", GameProfileArgument.gameProfile())
                        .executes(NetworkCommands::create))))
            .then(Commands.literal("rename")
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NAMES)
                    .then(Commands.argument("to", StringArgumentType.string())
                        .executes(NetworkCommands::rename))))
            .then(Commands.literal("add")
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NAMES)
                    .then(Commands.argument("players", GameProfileArgument.gameProfile())
                        .executes(NetworkCommands::add))))
            .then(Commands.literal("remove")
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NAMES)
                    .then(Commands.argument("players", GameProfileArgument.gameProfile())
                        .executes(NetworkCommands::remove))))
            .then(Commands.literal("owner")
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NAMES)
                    .then(Commands.argument("owner", GameProfileArgument.gameProfile())
                        .executes(NetworkCommands::transfer))))
            .then(Commands.literal("disband")
                .then(Commands.argument("name", StringArgumentType.string()).suggests(NAMES)
                    .executes(NetworkCommands::disband)));
    }

    /** Lists every network, or a quiet line when there are none. */
    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Collection<WarpNetwork> networks =
            WarpNetworkRegistry.get(source.getServer()).all();
        // An empty registry still gets a normal feedback line rather than a failure, but returns 0
        // so the command result reports nothing listed.
        if (networks.isEmpty()) {
            source.sendSuccess(() -> Component.literal("There are no networks."), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
            networks.size() + " network(s):"), false);
        for (WarpNetwork network : networks) {
            // Each network gets its own feedback line. The enhanced-for variable is effectively
            // final, so each supplier captures its own network.
            source.sendSuccess(() -> Component.literal("  " + network.name()
                + " - " + network.ownerName() + "'s, " + network.size() + " in it"), false);
        }
        // The result is the number of networks, so three networks give 3.
        return networks.size();
    }

    /** The one-stop look at a network: who owns it, who is in it, what stands on it. */
    private static int info(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        WarpNetwork network = named(context);
        if (network == null) {
            return 0;
        }
        UUID id = network.id();
        // The id is the receiver of equals, so anchors or gates with a null network simply do not
        // match instead of throwing.
        int anchors = WarpAnchorRegistry.get(server)
            .filtered(anchor -> id.equals(anchor.network())).size();
        int gates = RiftGateRegistry.get(server)
            .filtered(gate -> id.equals(gate.network())).size();
        // Member names are sorted case-insensitively and comma-joined. An empty join is shown as
        // "none".
        String members = network.members().values().stream()
            .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
        source.sendSuccess(() -> Component.literal(network.name() + " (" + id + ")"
            + "\n  Owner: " + network.ownerName()
            + "\n  Members: " + (members.isEmpty() ? "none" : members)
            + "\n  On it: " + anchors + " anchor(s), " + gates + " gate(s)"), false);
        return network.size();
    }

    /** Founds a network owned by the named player. */
    private static int create(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        // The owner selector is checked before the name is read. Zero or several matches print
        // "Name one player." and end with 0, and NetworkOrders is never called.
        GameProfile owner = one(context, "owner");
        if (owner == null) {
            return 0;
        }
        String name = StringArgumentType.getString(context, "name");
        NetworkNotice notice = NetworkOrders.found(
            WarpNetworkRegistry.get(source.getServer()), name, owner.getId(), owner.getName());
        return said(source, notice, "Founded " + NetworkRules.clean(name)
            + " for " + owner.getName() + ".");
    }

    private static int rename(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        WarpNetwork network = named(context);
        if (network == null) {
            return 0;
        }
        String to = StringArgumentType.getString(context, "to");
        NetworkNotice notice = NetworkOrders.rename(WarpNetworkRegistry.get(source.getServer()),
            network.id(), actor(source), true, to);
        // WarpNetworks is told about the rename only when the order went through, so a refused
        // rename leaves everything downstream untouched.
        if (!notice.refused()) {
            WarpNetworks.renamed(source.getServer(), network.id());
        }
        return said(source, notice, network.name() + " is now " + NetworkRules.clean(to) + ".");
    }

    /** Adds one player, or every name in the selector. */
    private static int add(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        WarpNetwork network = named(context);
        if (network == null) {
            return 0;
        }
        int added = 0;
        // Each profile is handled on its own. A refusal for one player prints its red line and the
        // loop carries on with the rest.
        for (GameProfile player : GameProfileArgument.getGameProfiles(context, "players")) {
            NetworkNotice notice = NetworkOrders.add(WarpNetworkRegistry.get(source.getServer()),
                network.id(), actor(source), true, player.getId(), player.getName(),
                WarpNetworks.caps());
            // said() returns 1 or 0, so the total counts only the players actually added.
            added += said(source, notice, player.getName() + " added to " + network.name() + ".");
        }
        return added;
    }

    /** Removes members and takes their machines off the network. */
    private static int remove(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        WarpNetwork network = named(context);
        if (network == null) {
            return 0;
        }
        int removed = 0;
        for (GameProfile player : GameProfileArgument.getGameProfiles(context, "players")) {
            NetworkNotice notice = NetworkOrders.remove(WarpNetworkRegistry.get(server),
                network.id(), actor(source), true, player.getId());
            // Machines are detached only after an accepted removal, so a refused removal always
            // reports 0 machines and leaves them on the network.
            int machines = notice.refused()
                ? 0 : WarpNetworks.detach(server, network.id(), player.getId());
            removed += said(source, notice, player.getName() + " removed from " + network.name()
                + ", and " + machines + " of their machine(s) taken off it.");
        }
        return removed;
    }

    private static int transfer(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        WarpNetwork network = named(context);
        // The conditional short-circuits when the network is missing. named() has already printed
        // its red line, so skipping one() avoids a second failure message, and the null owner ends
        // the command with 0.
        GameProfile owner = network == null ? null : one(context, "owner");
        if (owner == null) {
            return 0;
        }
        // Unlike the other orders, transfer takes no actor id and no flag.
        NetworkNotice notice = NetworkOrders.transfer(WarpNetworkRegistry.get(source.getServer()),
            network.id(), owner.getId(), owner.getName());
        return said(source, notice, network.name() + " is " + owner.getName()
            + "'s now; " + network.ownerName() + " stays in it.");
    }

    private static int disband(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        WarpNetwork network = named(context);
        if (network == null) {
            return 0;
        }
        NetworkNotice notice = NetworkOrders.disband(WarpNetworkRegistry.get(server),
            network.id(), actor(source), true);
        // Detach gets null where remove passes a player id, and it runs only when the disband was
        // accepted.
        int machines = notice.refused()
            ? 0 : WarpNetworks.detach(server, network.id(), null);
        return said(source, notice, network.name() + " disbanded, and " + machines
            + " machine(s) taken off it.");
    }

    /** The network a command named, or {@code null} after a red line said there was none. */
    @Nullable
    private static WarpNetwork named(CommandContext<CommandSourceStack> context) {
        // The raw typed name goes straight to byName, and the failure line echoes it back
        // unchanged.
        String name = StringArgumentType.getString(context, "name");
        WarpNetwork network = WarpNetworkRegistry.get(context.getSource().getServer()).byName(name);
        if (network == null) {
            context.getSource().sendFailure(Component.literal("There is no network called "
                + name + "."));
        }
        return network;
    }

    /** The one named player, or {@code null} after a red line that you must name exactly one. */
    @Nullable
    private static GameProfile one(CommandContext<CommandSourceStack> context, String argument)
        throws CommandSyntaxException {
        Collection<GameProfile> profiles =
            GameProfileArgument.getGameProfiles(context, argument);
        // The test catches both zero and several matches. For example, @a with two players online
        // gives a size of 2 and is refused.
        if (profiles.size() != 1) {
            context.getSource().sendFailure(Component.literal("Name one player."));
            return null;
        }
        return profiles.iterator().next();
    }

    @Nullable
    private static UUID actor(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        return player == null ? null : player.getUUID();
    }

    /**
     * Prints the done line and returns 1 for a done action, or prints the notice's red line and
     * returns 0.
     */
    private static int said(CommandSourceStack source, NetworkNotice notice, String done) {
        // A refused notice is shown through its own translation key and argument. For a notice
        // that is not refused, the caller's done line is printed instead and the notice's key is
        // ignored.
        if (notice.refused()) {
            source.sendFailure(
                AWLang.translate(notice.key(), notice.arg()).component());
            return 0;
        }
        // The true flag broadcasts the done line to other admins. Refusals from sendFailure go
        // only to the sender.
        source.sendSuccess(() -> Component.literal(done), true);
        return 1;
    }

    /** Quotes and escapes a name that cannot be written as an unquoted word. */
    private static String quoted(String name) {
        // Names made only of letters, digits, _ . + and - are returned as they are. Anything else
        // is wrapped in double quotes. Backslashes are escaped before quotes so the backslashes
        // added for quotes are not doubled: My Net becomes "My Net", and a"b becomes "a\"b".
        return name.matches("[A-Za-z0-9_.+-]+")
            ? name : "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
