/*
 * Builds the operator-only holds command tree for Brigadier and runs its three handlers against
 * the HoldLedger fetched from the server on each call. list reads the ledger, release passes each
 * of one ship's holds to Holds.releaseShip, and reach turns block coordinates into a square of
 * chunks for Holds.reachGround. Each handler reports back through sendSuccess and returns a count
 * as the command's integer result.
 */
package uk.co.quaronix.aerowarptics.hold;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warp.ArrivalTicket;

/**
 * The {@code holds} commands: {@code list} shows every hold the ledger carries and every wake chunk,
 * {@code release} drops every hold on one ship, and {@code reach} holds the ground chunks round a point.
 */
public final class HoldCommands {
    // Largest radius, in chunks, that reach accepts.
    private static final int MAX_REACH_RADIUS = 16;

    private HoldCommands() {
    }

    /**
     * The gamemaster permission check sits on the root literal, so it covers every subcommand, and
     * the bare holds literal also runs list. Brigadier limits radius to 0 through
     * MAX_REACH_RADIUS, so reach never sees a value outside that range.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("holds")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(HoldCommands::list)
                .then(Commands.literal("list").executes(HoldCommands::list))
                .then(Commands.literal("release")
                        .then(Commands.argument("ship", UuidArgument.uuid())
                                .executes(HoldCommands::release)))
                .then(Commands.literal("reach")
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, MAX_REACH_RADIUS))
                                                .executes(HoldCommands::reach)))));
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        HoldLedger ledger = HoldLedger.get(server);
        // Every hold's lease is measured against overworld game time here, whatever dimension the
        // hold is logged in.
        long now = server.overworld().getGameTime();
        List<HoldLedger.ShipHold> holds = ledger.holds();
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "AeroWarptics is holding %d ship hold(s); %d ship(s) noted for finding again.",
                holds.size(), ledger.ships().size())), false);
        for (HoldLedger.ShipHold hold : holds) {
            HoldLedger.ShipRecord ship = ledger.ship(hold.ship());
            ServerLevel shipLevel = server.getLevel(hold.dimension());
            // A hold on a ship that is not present in its level is marked as not loaded.
            boolean present = shipLevel != null && Holds.present(shipLevel, hold.ship()) != null;
            // The remaining lease is shown in whole seconds at 20 ticks each and floored at zero.
            // For example, a lease until 1000 read at time 700 shows 15s, while a lapsed one shows
            // 0s beside its (lapsed) mark.
            String residency = String.format(Locale.ROOT, "  %s %s  ship %s '%s' in %s%s  lease %ds  by %s",
                    hold.key().purpose().id(),
                    HoldRules.lapsed(hold.leaseUntil(), now) ? "(lapsed)" : "",
                    hold.ship(),
                    ship == null ? "?" : ship.name(),
                    hold.dimension().location(),
                    present ? "" : " (not loaded)",
                    Math.max(0L, hold.leaseUntil() - now) / 20L,
                    hold.key().owner());
            source.sendSuccess(() -> Component.literal(residency), false);
        }
        // The wake chunks belong to no ship and no hold, but they keep their dimension ticking.
        for (ServerLevel level : server.getAllLevels()) {
            // A null value means the dimension has no wake chunk recorded, so the loop prints
            // nothing for it.
            Long chunk = ledger.wakeChunk(level.dimension());
            if (chunk == null) {
                continue;
            }
            String wake = "  " + level.dimension().location() + " kept awake by chunk " + new ChunkPos(chunk);
            source.sendSuccess(() -> Component.literal(wake), false);
        }
        // The result counts holds only, not wake chunks.
        return holds.size();
    }

    private static int release(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        UUID value = UuidArgument.getUuid(context, "ship");
        HoldLedger ledger = HoldLedger.get(server);
        // holdsOn builds a fresh list, so the loop is not disturbed if releasing changes the
        // ledger, and held.size() still gives how many holds were found.
        List<HoldLedger.ShipHold> held = ledger.holdsOn(value);
        for (HoldLedger.ShipHold hold : held) {
            // Each release uses the hold's own owner and purpose, because the ledger can log one
            // ship under several keys.
            Holds.releaseShip(server, hold.key().owner(), hold.key().purpose(), value);
        }
        Trace.always("hold", "{} released {} hold(s) on ship {}", source.getTextName(), held.size(), value);
        source.sendSuccess(() -> Component.literal(held.isEmpty()
                ? "Nothing of AeroWarptics' is holding that ship."
                : "Released " + held.size() + " hold(s). A drive still aboard takes residency again at"
                        + " its next renewal if keepAirshipsLoaded is on."), true);
        return held.size();
    }

    private static int reach(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        // The arithmetic shift turns block coordinates into chunk coordinates and floors negative
        // values: x 37 gives chunk 2, and x -1 gives chunk -1.
        int centreX = IntegerArgumentType.getInteger(context, "x") >> 4;
        int centreZ = IntegerArgumentType.getInteger(context, "z") >> 4;
        int radius = IntegerArgumentType.getInteger(context, "radius");
        // The corners run from the centre minus radius to the centre plus radius on both axes, so
        // radius 0 spans one chunk and radius 2 spans 5 by 5, or 25 chunk positions.
        int held = Holds.reachGround(level,
                ArrivalTicket.tickingTile(centreX - radius, centreZ - radius, centreX + radius, centreZ + radius));
        Trace.always("hold", "{} reached {} chunk(s) round {} in {}",
                source.getTextName(), held, new ChunkPos(centreX, centreZ), level.dimension().location());
        source.sendSuccess(() -> Component.literal("Holding " + held + " chunk(s) round "
                + new ChunkPos(centreX, centreZ) + " for fifteen seconds. A ship Sable unloaded there comes"
                + " back once every column under it is loaded; /aerowarptics holds list shows it once its"
                + " drive holds it."), true);
        // The handler returns the count Holds.reachGround reported, which is the same number the
        // trace and the message show.
        return held;
    }
}
