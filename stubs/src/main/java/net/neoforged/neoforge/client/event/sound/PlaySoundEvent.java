// Stand-in for NeoForge: a sound about to play on the client; a listener may swap it or silence it (null).
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundInstance original;
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.original = sound;
        this.sound = sound;
    }

    public SoundInstance getOriginalSound() { return original; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance sound) { this.sound = sound; }
}
