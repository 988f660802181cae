// Stand-in for Minecraft: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public ClientLevel clientLevel() { return (ClientLevel) level(); }
    @Override public boolean isLocalPlayer() { return true; }
    /**
     * Printed to the host console, while Minecraft shows it in the chat window or above the
     * hotbar.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) {
        host.Console.say((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }
    @Override public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
}
