// Stand-in for Minecraft: how a GUI sprite stretches; with no sprite files read, every sprite stretches.
package net.minecraft.client.resources.metadata.gui;

public interface GuiSpriteScaling {
    GuiSpriteScaling DEFAULT = new Stretch();

    record Stretch() implements GuiSpriteScaling { }

    record NineSlice(int width, int height, Border border) implements GuiSpriteScaling {
        public record Border(int left, int top, int right, int bottom) { }
    }
}
