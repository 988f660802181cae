// Stand-in for Minecraft: the server's copy of a player; what it is told is printed for the person playing.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int permissionLevel = 4;

    /// A sound heard by this player alone, where it stands.
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        host.Console.say(String.format(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", sound.getLocation(), getX(), getY(), getZ()));
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        host.Console.say((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    @Override public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    public void sendSystemMessage(Component message, boolean actionBar) { displayClientMessage(message, actionBar); }

    @Override public java.util.OptionalInt openMenu(MenuProvider provider) { return host.Menus.open(this, provider, null); }

    public java.util.OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extra) {
        return host.Menus.open(this, provider, extra);
    }

    /** Moves the player, into another level if need be, facing the given way. */
    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        teleportTo(to, x, y, z, java.util.Set.of(), yRot, xRot);
    }
    /** After each tick the open menu sends its changes, as the game does. */
    @Override public void tick() {
        super.tick();
        if (containerMenu != null) containerMenu.broadcastChanges();
    }
    public boolean isChangingDimension() { return false; }
    public void resetSentInfo() { }
}
