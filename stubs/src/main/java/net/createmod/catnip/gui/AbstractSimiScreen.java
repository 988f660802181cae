// Stand-in for Catnip: a screen with a centred window of a set size: background, window, widgets.
package net.createmod.catnip.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractSimiScreen extends Screen {
    protected int windowWidth;
    protected int windowHeight;
    protected int windowXOffset;
    protected int windowYOffset;
    protected int guiLeft;
    protected int guiTop;

    protected AbstractSimiScreen(Component title) {
        super(title);
    }

    protected void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    protected void setWindowOffset(int xOffset, int yOffset) {
        windowXOffset = xOffset;
        windowYOffset = yOffset;
    }

    /** Centres the window on the screen. */
    @Override
    protected void init() {
        guiLeft = (width - windowWidth) / 2 + windowXOffset;
        guiTop = (height - windowHeight) / 2 + windowYOffset;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderWindowBackground(graphics, mouseX, mouseY, partialTicks);
        renderWindow(graphics, mouseX, mouseY, partialTicks);
        for (Renderable widget : List.copyOf(renderables)) widget.render(graphics, mouseX, mouseY, partialTicks);
    }

    protected void renderWindowBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderBackground(graphics, mouseX, mouseY, partialTicks);
    }

    protected abstract void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks);
}
