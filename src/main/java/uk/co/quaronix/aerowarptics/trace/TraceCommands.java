/*
 * Registers the "trace" command, open only to sources with gamemaster permission, with "on" and
 * "off" children. Both children call set, which passes the server, the new flag and the source's
 * name to TraceSession.set. It then sends a translated confirmation and returns 1 as the success
 * count.
 */
package uk.co.quaronix.aerowarptics.trace;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import uk.co.quaronix.aerowarptics.util.AWLang;

/** {@code trace on|off}: flips the {@code debug.trace} switch through {@link TraceSession#set}. */
public final class TraceCommands {

    private TraceCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("trace")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("on").executes(context -> set(context, true)))
                .then(Commands.literal("off").executes(context -> set(context, false)));
    }

    private static int set(CommandContext<CommandSourceStack> context, boolean on) {
        CommandSourceStack source = context.getSource();
        TraceSession.set(source.getServer(), on, source.getTextName());
        // The true flag also lets the confirmation be logged and shown to other operators.
        source.sendSuccess(() -> AWLang.translate(on ? "command.trace.on" : "command.trace.off").component(), true);
        return 1;
    }
}
