// Stand-in for Minecraft: the HUD: titles (printed as the player sees them) and the registered layers, drawn in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Gui {
    /** A layer with its id, in drawing order. */
    public record NamedLayer(ResourceLocation id, LayeredDraw.Layer layer) { }

    private final List<NamedLayer> layers = new ArrayList<>();

    public List<NamedLayer> layers() { return layers; }

    /** Draws every layer, bottom first. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (NamedLayer l : layers) l.layer().render(graphics, delta);
    }

    public void setTitle(Component title) { host.Console.say("[title] " + title.getString()); }
    public void setSubtitle(Component subtitle) { if (!subtitle.getString().isEmpty()) host.Console.say("[subtitle] " + subtitle.getString()); }
    public void setTimes(int fadeIn, int stay, int fadeOut) { }
    public void setOverlayMessage(Component message, boolean animate) { host.Console.say("[actionbar] " + message.getString()); }
}
