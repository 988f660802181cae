package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * Applies the warp mix on every play of a sound in the mod's namespace: warp cues are
 * silenced when warp sounds are switched off, and other non-tickable sounds are wrapped
 * in {@link TrimmedSound}.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class WarpSoundFilter {
    private WarpSoundFilter() {
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        ResourceLocation id = sound.getLocation();
        // Only this mod's sounds are touched; every other sound plays as asked.
        if (!SoundMix.covers(id.getNamespace())) return;

        // Setting the sound to null is what silences it.
        if (WarpSoundSwitch.covers(id.getNamespace(), id.getPath()) && !AWConfig.WARP_SOUNDS.get()) {
            event.setSound(null);
            return;
        }

        // Tickable and already trimmed instances are left unwrapped.
        if (sound instanceof TickableSoundInstance || sound instanceof TrimmedSound) return;
        event.setSound(new TrimmedSound(sound));
    }
}
