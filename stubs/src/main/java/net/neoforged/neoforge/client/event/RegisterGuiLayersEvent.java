// Stand-in for NeoForge: HUD layers registered in order, into the client's Gui.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Gui.NamedLayer> layers;

    /** The game's own layers go in first, bottom to top. */
    public RegisterGuiLayersEvent(List<Gui.NamedLayer> layers) {
        this.layers = layers;
        // Only these five of the game's HUD layers are seeded, and each draws nothing; in NeoForge
        // every vanilla layer is already present and draws the real HUD, so here registerAbove or
        // registerBelow on any other vanilla id throws.
        for (ResourceLocation id : List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                VanillaGuiLayers.TITLE, VanillaGuiLayers.CHAT))
            if (layers.stream().noneMatch(l -> l.id().equals(id))) layers.add(new Gui.NamedLayer(id, (g, d) -> { }));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    private void add(int at, ResourceLocation id, LayeredDraw.Layer layer) {
        if (layers.stream().anyMatch(l -> l.id().equals(id))) throw new IllegalStateException("GUI layer " + id + " registered twice");
        layers.add(at, new Gui.NamedLayer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { add(indexOf(other) + 1, id, layer); }
    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { add(indexOf(other), id, layer); }
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { add(layers.size(), id, layer); }
    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) { add(0, id, layer); }
}
