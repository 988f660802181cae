// Stand-in for NeoForge: the time to add commands to the server's dispatcher.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) { this.dispatcher = dispatcher; }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    /**
     * Fixed at ALL here; NeoForge gives the selection the server's commands were built for.
     */
    public Commands.CommandSelection getCommandSelection() { return Commands.CommandSelection.ALL; }
    public CommandBuildContext getBuildContext() { return new CommandBuildContext() { }; }
}
