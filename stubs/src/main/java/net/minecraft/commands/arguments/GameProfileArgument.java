// Stand-in for Minecraft: a player-name command argument (online players only).
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.unknown"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    /**
     * Unlike Minecraft, which also accepts entity selectors and looks plain names up in the
     * profile cache, this stub reads one unquoted name and resolves only a player who is online.
     */
    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readUnquotedString();
        return source -> {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(name);
            if (p == null) throw ERROR_UNKNOWN_PLAYER.create();
            return List.of(p.getGameProfile());
        };
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
