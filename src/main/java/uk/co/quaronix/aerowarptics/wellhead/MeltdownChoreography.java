package uk.co.quaronix.aerowarptics.wellhead;

import uk.co.quaronix.aerowarptics.collapse.CollapseChoreography;

/**
 * The timing of a wellhead meltdown: a single progress number from 0 to 1, and every effect reads
 * it and nothing else.
 */
public final class MeltdownChoreography {

    private MeltdownChoreography() {
    }

    /** End of the breach; the swell begins. */
    public static final double BREACH_END = 0.12;
    /** End of the swell; the hush begins. */
    public static final double SWELL_END = 0.58;
    /** End of the hush; the detonation begins. */
    public static final double HUSH_END = 0.64;
    /** End of the detonation; the fallout begins. */
    public static final double BLAST_END = 0.76;

    /** How wide the tear opens, as a share of the crater's radius. */
    public static final double TEAR_SHARE = 0.40;
    /** How far the lids peel at most. */
    public static final double PEEL_SHARE = 0.80;

    /** How far the shock ring reaches, in crater radii. */
    public static final double RING_REACH = 2.0;

    /** Where the ring stops spreading. */
    private static final double RING_END = 0.84;

    /** How long the flash takes to come on, and how long the front takes to fade. */
    private static final double FLASH_RISE = 0.004;
    private static final double FRONT_FALL = 0.035;

    /** Ticks between heartbeats at the start and at the end of the swell. */
    public static final double HEARTBEAT_SLOW = 60.0;
    public static final double HEARTBEAT_FAST = 8.0;

    /** Which moment of the meltdown this is. */
    public enum Beat {
        /** 0 to {@value MeltdownChoreography#BREACH_END}. */
        BREACH,
        SWELL,
        HUSH,
        DETONATION,
        FALLOUT,
        /** At 1 and past it. */
        OVER;

        /**
         * The thresholds must stay in rising order below 1. Anything under BREACH_END, negatives
         * included, counts as the breach.
         */
        public static Beat at(double progress) {
            if (progress >= 1.0) {
                return OVER;
            }
            if (progress >= BLAST_END) {
                return FALLOUT;
            }
            if (progress >= HUSH_END) {
                return DETONATION;
            }
            if (progress >= SWELL_END) {
                return HUSH;
            }
            return progress >= BREACH_END ? SWELL : BREACH;
        }
    }

    /**
     * The tear's size for a crater of the given radius: it grows from 1 to 2 over the breach, to
     * {@link #TEAR_SHARE} of the crater (at least 3) over the swell, and closes over the hush.
     */
    public static double tear(double progress, double crater) {
        // Example: a crater of radius 20 opens the tear to 8, and a radius 5 crater still gets 3.
        double shut = Math.max(3.0, crater * TEAR_SHARE);
        if (progress < BREACH_END) {
            return CollapseChoreography.lerp(CollapseChoreography.smooth(
                CollapseChoreography.span(progress, 0, BREACH_END)), 1.0, 2.0);
        }
        if (progress < SWELL_END) {
            return CollapseChoreography.lerp(CollapseChoreography.smooth(
                CollapseChoreography.span(progress, BREACH_END, SWELL_END)), 2.0, shut);
        }
        // Past the swell the tear closes to 0 by HUSH_END.
        return CollapseChoreography.lerp(CollapseChoreography.smooth(
            CollapseChoreography.span(progress, SWELL_END, HUSH_END)), shut, 0.0);
    }

    /** How far the lids have peeled, 0 shut, up to {@link #PEEL_SHARE} at the end of the swell. */
    public static double peel(double progress) {
        return PEEL_SHARE * CollapseChoreography.smooth(
            CollapseChoreography.span(progress, BREACH_END, SWELL_END));
    }

    /** The pull: rises over the swell and drops away quickly once it ends. */
    public static double pull(double progress) {
        double rise = CollapseChoreography.smooth(
            CollapseChoreography.span(progress, BREACH_END, SWELL_END));
        // The pull falls from full to nothing within 0.015 of progress after SWELL_END.
        double drop = CollapseChoreography.smooth(
            CollapseChoreography.span(progress, SWELL_END, SWELL_END + 0.015));
        return rise * (1 - drop);
    }

    /** How far the blast has carved, 0 to 1 over the detonation, easing out. */
    public static double carve(double progress) {
        double arriving = span(progress, HUSH_END, BLAST_END);
        // Ease-out: halfway through the detonation, at 0.70, the carve is already 0.75.
        return 1 - (1 - arriving) * (1 - arriving);
    }

    /** The front of the blast: follows {@link #carve} and fades out once the detonation ends. */
    public static double front(double progress) {
        double passed = CollapseChoreography.smooth(
            CollapseChoreography.span(progress, BLAST_END, BLAST_END + FRONT_FALL));
        return carve(progress) * (1 - passed);
    }

    /** How dark the world is: 0 lit, 1 dark. Rises early, and fades over the fallout. */
    public static double darkness(double progress) {
        double rise = CollapseChoreography.smooth(
            CollapseChoreography.span(progress, 0.0, 0.22));
        double waking = CollapseChoreography.smooth(
            CollapseChoreography.span(progress, BLAST_END, 1.0));
        return rise * (1 - waking);
    }

    /** How far toward white the world has been taken over the breach: 0 lit, 1 white. */
    public static double whiteness(double progress) {
        return CollapseChoreography.smooth(
            CollapseChoreography.span(progress, 0.0, BREACH_END));
    }

    /** The flash: comes on quickly as the detonation starts and fades until it ends. */
    public static double flash(double progress) {
        // Linear rise over FLASH_RISE, then a linear fade to BLAST_END.
        return span(progress, HUSH_END, HUSH_END + FLASH_RISE)
            * (1 - span(progress, HUSH_END + FLASH_RISE, BLAST_END));
    }

    /** The whiteout: comes on with the flash and fades much sooner. */
    public static double whiteout(double progress) {
        // The whiteout is gone by HUSH_END + FRONT_FALL, 0.675, well before the flash ends at
        // 0.76.
        return span(progress, HUSH_END, HUSH_END + FLASH_RISE)
            * (1 - CollapseChoreography.smooth(span(progress, HUSH_END + FLASH_RISE, HUSH_END + FRONT_FALL)));
    }

    /** The ground shaking: 0 still, 1 at full. A low tremble through the swell plus the pull. */
    public static double shake(double progress) {
        // The tremble reaches 0.30 by 0.03 and is cut over the same 0.015 as the pull.
        double build = 0.30 * CollapseChoreography.smooth(
            CollapseChoreography.span(progress, 0.0, BREACH_END * 0.25))
            * (1 - span(progress, SWELL_END, SWELL_END + 0.015));
        // The weights 0.30 and 0.7 add to 1, matching the 0..1 range above.
        return build + 0.7 * pull(progress);
    }

    /** How tight the funnel is: rises early in the swell and falls away over the hush. */
    public static double funnel(double progress) {
        // Tightens over the first 40% of the swell, from 0.12 to 0.304.
        return CollapseChoreography.smooth(span(progress, BREACH_END, BREACH_END + (SWELL_END - BREACH_END) * 0.4))
            * (1 - CollapseChoreography.smooth(span(progress, SWELL_END, HUSH_END)));
    }

    /** How far the shock ring has spread, in crater radii: 0 at the detonation, {@link #RING_REACH} at the end. */
    public static double ring(double progress) {
        // Ease-out like carve, but it runs on to RING_END, 0.84, past the end of the detonation.
        double t = span(progress, HUSH_END, RING_END);
        return RING_REACH * (1 - (1 - t) * (1 - t));
    }

    /** How strongly the ring is drawn: comes on with the flash and fades as the ring spreads. */
    public static double ringStrength(double progress) {
        return span(progress, HUSH_END, HUSH_END + FLASH_RISE)
            * (1 - span(progress, HUSH_END + FLASH_RISE, RING_END));
    }

    /** Whether this is the hush. */
    public static boolean hangs(double progress) {
        return progress >= SWELL_END && progress < HUSH_END;
    }

    /** Ticks between heartbeats at a progress: quickens from slow to fast over the swell. */
    public static double heartbeatInterval(double progress) {
        double swell = span(progress, BREACH_END, SWELL_END);
        // Example: midway through the swell, at 0.35, beats are 34 ticks apart.
        return CollapseChoreography.lerp(swell, HEARTBEAT_SLOW, HEARTBEAT_FAST);
    }

    /**
     * Heartbeats so far in a meltdown of {@code ticks} ticks: the integral of the beat rate over
     * the swell, so no more accrue after it.
     */
    public static double heartbeats(double progress, int ticks) {
        // Ticks the swell lasts. The interval changes linearly, so the rate 1/interval integrates
        // to a log.
        double breath = (SWELL_END - BREACH_END) * ticks;
        double until = Math.min(progress, SWELL_END);
        // Before the swell the interval is HEARTBEAT_SLOW and the log is 0. Example: 1000 ticks
        // gives 460 ticks of swell and about 460 * ln(7.5) / 52, roughly 17.8 beats in all.
        return breath * Math.log(HEARTBEAT_SLOW / heartbeatInterval(until))
            / (HEARTBEAT_SLOW - HEARTBEAT_FAST);
    }

    /** How strongly the meltdown is felt at a distance: full within a quarter of {@code range}, none past it. */
    public static double felt(double depth, double range) {
        // Example: with range 40 the effect is full up to depth 10 and gone at 40.
        return 1 - CollapseChoreography.smooth(span(depth, range * 0.25, range));
    }

    /** A window of the progress, 0..1 across it. */
    static double span(double progress, double start, double end) {
        return CollapseChoreography.span(progress, start, end);
    }
}
