// Stand-in for Minecraft: a screen; the client stand-in records what it draws.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() { }
    public void tick() { }
    public void removed() { }
    public void onClose() { minecraft.setScreen(null); }
    public boolean isPauseScreen() { return true; }
}
