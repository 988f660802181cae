// Stand-in for Minecraft: who runs a command, where, and where its answers go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final Vec2 rotation;
    private final int permission;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, Vec2 rotation, int permission, String textName) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.rotation = rotation;
        this.permission = permission;
        this.textName = textName;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return Component.literal(textName); }
    public boolean hasPermission(int level) { return permission >= level; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }
    /**
     * With no entity this throws the player-required error, while the game throws its separate
     * entity-required error (permissions.requires.entity).
     */
    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw NOT_PLAYER.create();
    }
    public CommandSourceStack withPermission(int level) { return new CommandSourceStack(server, this.level, entity, position, rotation, level, textName); }

    /**
     * The broadcast flag is ignored and the message always goes to the console; in the game a
     * silent source sends nothing, and broadcast true also informs online operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { host.Console.say("[chat] " + message.get().getString()); }
    public void sendFailure(Component message) { host.Console.say("[chat] " + message.getString()); }
    public void sendSystemMessage(Component message) { host.Console.say("[chat] " + message.getString()); }
}
