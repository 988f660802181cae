// Stand-in for Minecraft: plays client sounds by printing them; tickable ones are ticked until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private final List<TickableSoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance asked) {
        PlaySoundEvent event = new PlaySoundEvent(asked);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance sound = event.getSound();
        if (sound == null || !sound.canPlaySound() || sound.resolve(this) == null) return;
        host.Console.say(sound.isRelative() || sound.getAttenuation() == SoundInstance.Attenuation.NONE
                ? String.format(Locale.ROOT, "[sound] %s volume %.2f pitch %.2f", sound.getLocation(), sound.getVolume(), sound.getPitch())
                : String.format(Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", sound.getLocation(), sound.getX(), sound.getY(), sound.getZ()));
        if (sound instanceof TickableSoundInstance t && !t.isStopped()) playing.add(t);
    }

    /**
     * Only tickable sounds are kept in the list, so any other sound is never reported active here,
     * while the game tracks every sound that is playing.
     */
    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public void stop() { playing.clear(); }

    /** One client tick of every playing tickable sound; stopped ones end. */
    public void tick(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance t : List.copyOf(playing)) {
            if (!t.isStopped()) t.tick();
            if (t.isStopped()) playing.remove(t);
        }
    }
}
