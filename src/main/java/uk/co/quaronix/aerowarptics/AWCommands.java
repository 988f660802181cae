/*
 * Builds the single /aerowarptics literal when `register` receives a RegisterCommandsEvent. Each
 * part supplies its subcommand node from its own `node()` factory, and the root itself adds no
 * requirement and no action.
 */
package uk.co.quaronix.aerowarptics;

import net.minecraft.commands.Commands;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import uk.co.quaronix.aerowarptics.hold.HoldCommands;

/**
 * The {@code /aerowarptics} root command; each part of the mod hangs its own node under it.
 */
public final class AWCommands {
    private AWCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("aerowarptics")
                .then(HoldCommands.node())
                .then(uk.co.quaronix.aerowarptics.sunderer.SundererCommands.node())
                .then(uk.co.quaronix.aerowarptics.ward.WardCommands.node())
                .then(uk.co.quaronix.aerowarptics.wellhead.WellheadCommands.node())
                .then(uk.co.quaronix.aerowarptics.warpnet.NetworkCommands.node())
                .then(uk.co.quaronix.aerowarptics.trace.TraceCommands.node()));
    }
}
