// Stand-in for Minecraft: one sound file entry of a sound event; no file is read, so only its reach is kept.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, int attenuationDistance) {
        this.location = location;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() { return location; }
    public int getAttenuationDistance() { return attenuationDistance; }
}
