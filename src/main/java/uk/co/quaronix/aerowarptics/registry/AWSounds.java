/*
 * Declares every sound event of the mod as a deferred holder on one register under the
 * "aerowarptics" namespace, and picks a drive hum by tier. Each named constant, and each of the
 * five tiered hums, goes through sound, which registers a variable-range event whose id is the
 * same name as its registry entry. The holders resolve only once register has attached the
 * register to the mod event bus and registration has run, so hum must not be called before then.
 * hum clamps its tier before indexing, so it accepts any int.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import uk.co.quaronix.aerowarptics.AeroWarptics;

public final class AWSounds {
    /**
     * Static fields initialise top to bottom, so this register must stay above every sound(...)
     * call; moved below them, sound would find SOUNDS still null at class load.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "aerowarptics");

    /**
     * Each constant registers at class load in declaration order, and its name serves both as the
     * registry path and, through sound, as the event's own id, so renaming a name changes both.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCHOR_CONFIGURED = sound("anchor_configured");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_ARC = sound("collapse_arc");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_BOOM = sound("collapse_boom");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_DRONE = sound("collapse_drone");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_FLING = sound("collapse_fling");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_FOLD = sound("collapse_fold");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_HEARTBEAT = sound("collapse_heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_HOWL = sound("collapse_howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_INHALE = sound("collapse_inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_SETTLE = sound("collapse_settle");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_SPIN_UP = sound("collapse_spin_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_SPIT = sound("collapse_spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_TEAR = sound("collapse_tear");
    public static final DeferredHolder<SoundEvent, SoundEvent> DESTINATION_LOCK = sound("destination_lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVE_CHARGED = sound("drive_charged");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVE_COOLDOWN = sound("drive_cooldown");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRIVE_SPIN_UP = sound("drive_spin_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOTILLA_BELL = sound("flotilla_bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOTILLA_CHORD = sound("flotilla_chord");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOTILLA_COUNTDOWN = sound("flotilla_countdown");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOTILLA_HARMONISED = sound("flotilla_harmonised");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOTILLA_HORN = sound("flotilla_horn");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLOTILLA_TETHER = sound("flotilla_tether");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_ARRIVE = sound("gate_arrive");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_PASSAGE = sound("gate_passage");
    public static final DeferredHolder<SoundEvent, SoundEvent> RIFT_OPEN = sound("rift_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> STABILIZING = sound("stabilizing");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_BREACH = sound("sunderer_breach");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_CRACK = sound("sunderer_crack");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_GRIND = sound("sunderer_grind");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_HAND_BREATH = sound("sunderer_hand_breath");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_HAND_CREAK = sound("sunderer_hand_creak");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_MISFIRE = sound("sunderer_misfire");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_REACH = sound("sunderer_reach");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_RUPTURE = sound("sunderer_rupture");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_STRAIN = sound("sunderer_strain");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUNDERER_SWALLOW = sound("sunderer_swallow");
    public static final DeferredHolder<SoundEvent, SoundEvent> VENT_BLAST = sound("vent_blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> WAKE_ECHO = sound("wake_echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARD_BREAK = sound("ward_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARD_GIVE_WAY = sound("ward_give_way");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARD_HUM = sound("ward_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARD_RETURN = sound("ward_return");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARD_TOLL = sound("ward_toll");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARD_WRENCH = sound("ward_wrench");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARP_EXIT = sound("warp_exit");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARP_FAILED = sound("warp_failed");
    /** The drive hum of each tier, 0 to 4. */
    private static final java.util.List<DeferredHolder<SoundEvent, SoundEvent>> HUMS =
            java.util.stream.IntStream.range(0, 5).mapToObj(tier -> sound("drive_hum_" + tier)).toList();

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private AWSounds() {
    }

    /**
     * The supplier runs only when the register fires on the mod bus, not at class load, so the
     * SoundEvent objects exist only after registration.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // A variable-range event has no fixed hearing distance; it follows the volume it is played
        // at. At volume 1 or below it carries the default 16 blocks, and at volume 4 it carries
        // 64.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AeroWarptics.id(name)));
    }

    /** The hum for a drive tier; tiers outside 0..4 take the nearest. */
    public static SoundEvent hum(int tier) {
        // min caps the index at HUMS.size() - 1, which is 4, and max floors it at 0. Tier 7 gives
        // drive_hum_4, tier -2 gives drive_hum_0, and tier 3 stays 3. The final get() resolves the
        // holder and fails if registration has not run yet.
        return HUMS.get(Math.max(0, Math.min(HUMS.size() - 1, tier))).get();
    }

    /**
     * Call this once during mod construction; NeoForge rejects attaching the same deferred
     * register to an event bus a second time.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
