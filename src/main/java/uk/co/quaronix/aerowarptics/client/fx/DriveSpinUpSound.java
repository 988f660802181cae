package uk.co.quaronix.aerowarptics.client.fx;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveState;
import uk.co.quaronix.aerowarptics.registry.AWSounds;

/**
 * The Rift Drive's spin-up, following the drive for the whole {@link RiftDriveState#STABILIZING}
 * stretch.
 *
 * <p>One looping instance per stabilizing drive, re-pitched every client tick from the drive's
 * sequence progress ({@link SpinUpVoice}). Once the drive stops stabilizing the sound fades quickly
 * and then stops.
 */
@OnlyIn(Dist.CLIENT)
final class DriveSpinUpSound extends AbstractTickableSoundInstance {

    private static final Map<RiftDriveBlockEntity, DriveSpinUpSound> PLAYING = new IdentityHashMap<>();

    private final RiftDriveBlockEntity drive;
    private int ticks;

    private DriveSpinUpSound(RiftDriveBlockEntity drive) {
        super(AWSounds.DRIVE_SPIN_UP.get(), SoundSource.BLOCKS, RandomSource.create());
        this.drive = drive;
        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        // Start inaudible so there is no pop before the first tick eases us to the target level.
        this.volume = 0.01F;
        this.pitch = SpinUpVoice.pitch(drive.sequenceProgress(), 0F);
        place();
    }

    /** Start following {@code drive}'s spin-up, unless one already is. */
    static void follow(RiftDriveBlockEntity drive) {
        if (drive.state() != RiftDriveState.STABILIZING || !AWConfig.WARP_SOUNDS.get()) return;
        DriveSpinUpSound existing = PLAYING.get(drive);
        if (existing != null && !existing.isStopped()) return;
        PLAYING.values().removeIf(s -> s.isStopped() || s.drive.isRemoved());
        DriveSpinUpSound sound = new DriveSpinUpSound(drive);
        PLAYING.put(drive, sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    /** Stop every playing spin-up sound outright. */
    static void clear() {
        for (DriveSpinUpSound sound : PLAYING.values()) sound.stop();
        PLAYING.clear();
    }

    @Override
    public void tick() {
        ticks++;
        boolean winding = !drive.isRemoved() && drive.state() == RiftDriveState.STABILIZING
            && drive.getLevel() == Minecraft.getInstance().level;
        if (!winding) {
            // Fade out quickly, then stop once quiet or once the drive is gone.
            volume -= volume * 0.2f * 2f;
            if (volume < 0.02F || drive.isRemoved()) stop();
            return;
        }
        place();
        float progress = drive.sequenceProgress();
        // Re-pitch every client tick from the current progress.
        pitch = SpinUpVoice.pitch(progress, ticks);
        float target = SpinUpVoice.volume(progress) * TrimmedSound.level();
        volume += (target - volume) * 0.2f; // eased toward the target level
    }

    private void place() {
        if (drive.getLevel() instanceof ClientLevel level) {
            var at = WarpEffects.toWorld(level, Vec3.atCenterOf(drive.getBlockPos()));
            x = at.x;
            y = at.y;
            z = at.z;
        }
    }
}
