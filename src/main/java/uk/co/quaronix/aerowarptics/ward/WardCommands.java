/*
 * Builds the operator-only `ward` command node. With no subcommand, or with `list`, it prints
 * every registered ward. `remove <id>` takes a ward out. Wards whose machine is loaded report the
 * block entity's live charge and state, and the others are worked out from their saved record.
 */
package uk.co.quaronix.aerowarptics.ward;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.trace.Trace;

public final class WardCommands {

    private WardCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("ward")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(WardCommands::list)

                .then(Commands.literal("list")
                        .executes(WardCommands::list))

                .then(Commands.literal("remove")
                        .then(Commands.argument("id", UuidArgument.uuid())
                                .executes(WardCommands::remove)));
    }

    /**
     * Returns the number of wards as the command result, so an empty registry yields 0.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        Collection<RiftWard> wards = WardRegistry.get(server).all();

        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "%d Rift Ward(s)%s.", wards.size(),
                AWConfig.WARD_ENABLED.get() ? "" : " - wards are switched off in the server config")), false);

        long now = Wards.now(server);
        for (RiftWard ward : wards) {
            RiftWardBlockEntity block = Wards.loaded(server, ward);
            // Uses the block's live value when the machine is loaded. A switched-off unloaded ward
            // keeps its stored charge. An enabled unloaded ward projects its stored charge forward
            // over now - countedAt, using the upkeep rate for its radius.
            double charge = block != null ? block.charge()
                    : !ward.enabled()
                    ? ward.charge()
                    : WardCharge.after(ward.charge(), now - ward.countedAt(),
                    WardCharge.upkeepPerSecond(ward.radius(), AWConfig.WARD_UPKEEP.get()));
            // Unloaded wards work out standing from the projected charge and config thresholds,
            // since there is no block to ask.
            boolean standing = block != null ? block.standing()
                    : WardCharge.standing(ward.standing(), ward.enabled(), charge,
                    AWConfig.WARD_CAPACITY.get(), AWConfig.WARD_RECOVER_FRACTION.get());

            // Locale.ROOT fixes the `%,d` grouping, so 12345 prints as 12,345 whatever the server
            // locale.
            String line = String.format(Locale.ROOT, "  %s  %s in %s  %s  radius %d  %,d mB  %s%s%s",
                    ward.id(), ward.pos().toShortString(), ward.dimension().location(),
                    ward.ownerName().isBlank() ? "unowned" : ward.ownerName(), ward.radius(),
                    Math.round(charge),
                    !ward.enabled() ? "off" : standing ? "standing" : "down",
                    "  " + ward.mode()
                            + (ward.networks().isEmpty() ? "" : " " + ward.networks())
                            + (ward.selfTest() ? "  owner turned too" : ""),
                    block == null ? "  (not loaded)" : "");
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return wards.size();
    }

    /**
     * A loaded machine is broken with drops and its record deleted. An unloaded one cannot be
     * broken, so its record is replaced with the stood-down copy instead and the ward stays
     * listed.
     */
    private static int remove(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        UUID id = UuidArgument.getUuid(context, "id");

        WardRegistry registry = WardRegistry.get(server);
        RiftWard ward = registry.byId(id);
        if (ward == null) {
            // Returning 0 marks the command as failed.
            source.sendFailure(Component.literal("No Rift Ward has that id. /aerowarptics ward list shows them."));
            return 0;
        }

        RiftWardBlockEntity block = Wards.loaded(server, ward);

        // Logged before any change, while the record still holds the position being reported.
        Trace.log("ward", "{} removed ward {} at {} ({})",
                source.getTextName(), id, Trace.pos(ward.pos()),
                block == null ? "not loaded: emptied and switched off in its record"
                        : "loaded: the machine is broken");

        if (block != null) {
            ServerLevel level = server.getLevel(ward.dimension());
            // If the dimension's level is missing the block is left alone, but the record below is
            // still removed.
            if (level != null) level.destroyBlock(ward.pos(), true);

            registry.remove(id);
        } else {
            registry.register(ward.stoodDown(Wards.now(server)));
        }

        // The `true` argument also broadcasts the removal to other operators.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Removed the Rift Ward at %s%s.",
                ward.pos().toShortString(),
                block == null
                        ? " - its machine is not loaded: it is left standing, emptied and switched off"
                        : "")), true);

        return 1;
    }
}
