// Stand-in for NeoForge: the time for mods to offer built-in packs from their own resources.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType type;
    private final List<Pack> packs = new ArrayList<>();

    public AddPackFindersEvent(PackType type) { this.type = type; }

    public PackType getPackType() { return type; }
    public List<Pack> packs() { return packs; }

    /** Offers the folder {@code path} of the mod's resources as a pack, if this event is for that pack type and the folder holds a pack. */
    public void addPackFinders(ResourceLocation path, PackType packType, Component title, PackSource source, boolean alwaysActive, Pack.Position position) {
        if (packType != type) return;
        if (host.Resources.list(path.getPath()).stream().noneMatch(f -> f.endsWith("/pack.mcmeta"))) return;
        packs.add(new Pack(path, packType, title, source, alwaysActive, position));
    }
}
