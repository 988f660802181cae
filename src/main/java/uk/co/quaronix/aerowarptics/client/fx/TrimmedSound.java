package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * One of the mod's sounds played through the mix: its gain trimmed by {@link SoundMix}, and any
 * loudness asked beyond a volume of one turned into reach instead.
 */
@OnlyIn(Dist.CLIENT)
public final class TrimmedSound implements SoundInstance {
    private final SoundInstance sound;

    public TrimmedSound(SoundInstance sound) {
        this.sound = sound;
    }

    /** The mix's multiplier for the effect channel, for sounds that set their own volume. */
    public static float level() {
        return SoundMix.level(AWConfig.EFFECT_VOLUME.get());
    }

    @Override
    public float getVolume() {
        return SoundMix.gain(sound.getVolume(), AWConfig.EFFECT_VOLUME.get());
    }

    @Override
    public Sound getSound() {
        Sound inner = sound.getSound();
        return new Sound(inner.getLocation(), SoundMix.reach(inner.getAttenuationDistance(), sound.getVolume()));
    }

    @Override public WeighedSoundEvents resolve(SoundManager manager) { return sound.resolve(manager); }
    @Override public ResourceLocation getLocation() { return sound.getLocation(); }
    @Override public SoundSource getSource() { return sound.getSource(); }
    @Override public boolean isLooping() { return sound.isLooping(); }
    @Override public boolean isRelative() { return sound.isRelative(); }
    @Override public int getDelay() { return sound.getDelay(); }
    @Override public float getPitch() { return sound.getPitch(); }
    @Override public double getX() { return sound.getX(); }
    @Override public double getY() { return sound.getY(); }
    @Override public double getZ() { return sound.getZ(); }
    @Override public Attenuation getAttenuation() { return sound.getAttenuation(); }
}
