// Stand-in for Minecraft: the client game: its level, player and open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            host.Console.say("[screen] " + next.getClass().getName());
            next.init(this, 427, 240);
        }
    }

    public boolean isSameThread() { return true; }
    public boolean isPaused() { return false; }
    public void execute(Runnable r) { r.run(); }
}
