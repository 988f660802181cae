/*
 * A looping block-sound hum whose position, pitch and volume are pulled from the supplier on every
 * tick, so the caller steers it by changing what the supplier returns and stops it by returning
 * null (or by calling end).
 */
package uk.co.quaronix.aerowarptics.client.fx;

import java.util.function.Supplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.registry.AWSounds;

/** A looping hum that follows a supplied position, pitch and volume, and stops once the supplier gives null. */
@OnlyIn(Dist.CLIENT)
final class FlotillaHum extends AbstractTickableSoundInstance {

    /**
     * One tick's target for the hum; its volume is multiplied by TrimmedSound.level() before being
     * eased toward.
     */
    record Voice(Vec3 at, float pitch, float volume) {}

    private final Supplier<Voice> voice;

    FlotillaHum(int tier, Supplier<Voice> voice) {
        super(AWSounds.hum(tier), SoundSource.BLOCKS, RandomSource.create());
        this.voice = voice;
        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.volume = 0.01F;
        // The position and pitch are taken from the supplier up front so the sound starts in
        // place, while volume starts near silent and rises through tick.
        Voice now = voice.get();
        if (now != null) {
            x = now.at().x;
            y = now.at().y;
            z = now.at().z;
            pitch = now.pitch();
        }
    }

    @Override
    public void tick() {
        Voice now = voice.get();
        if (now == null) {
            stop();
            return;
        }
        x = now.at().x;
        y = now.at().y;
        z = now.at().z;
        // Pitch clamped to 0.5..2.0; volume eased toward the target.
        pitch = Math.max(0.5F, Math.min(2.0F, now.pitch()));
        // Closes a tenth of the gap each tick: with a trimmed target of 1.0, volume goes from 0.01
        // to 0.109 after the first tick.
        volume += (now.volume() * TrimmedSound.level() - volume) * 0.1F;
    }

    /** Stops the hum at once. */
    void end() {
        stop();
    }
}
