package uk.co.quaronix.aerowarptics.client.fx;

import static uk.co.quaronix.aerowarptics.client.fx.SketchPlan.clamp;
import static uk.co.quaronix.aerowarptics.client.fx.SketchPlan.lerp;

import java.util.ArrayList;
import java.util.List;

/**
 * The pencil that draws the sketch. It flies in, draws the opening strokes, rests and fidgets,
 * ducks away during a transit, and at the close scribbles, crumples the sheet into a ball and
 * tosses it.
 *
 * <p>Like {@link RiftShatter} this is pure: everything here is a function of its arguments. The
 * caller supplies {@link Events} and the clock, and most motions are eased so the hand never
 * teleports.
 */
public final class SketchPencil {

    /** Timing inputs; a negative {@code transitFrom} or {@code closeFrom} means none is scheduled. */
    public record Events(float openTicks,
                         float transitFrom, float transitUntil,
                         float closeFrom, float closeTicks,
                         int seed) {
        /**
         * Any non-negative time schedules the event, including 0.
         */
        public boolean ducking() { return transitFrom >= 0f; }
        public boolean closing() { return closeFrom >= 0f; }
        /** Progress through the close sequence (not capped at 1); 0 while the sketch is still open. */
        public float closeProgress(float time) {
            // The divisor has a floor of 1 tick, so a closeTicks of 0 runs the whole close in one
            // tick. For example, closeFrom 100, closeTicks 50 and time 125 give 0.5.
            return closing() ? Math.max(0f, (time - closeFrom) / Math.max(1f, closeTicks)) : 0f;
        }
    }

    /**
     * @param u          page-plane position, not clamped to the page.
     * @param v          page-plane position, not clamped to the page.
     * @param lift       height above the paper.
     * @param tilt       angle off the page normal.
     * @param lean       azimuth around the normal (radians): which way the point leans.
     * @param roll       spin about the pencil's own axis (a twirl).
     * @param stretch    length multiplier (taps squash it, flights stretch it).
     * @param scale      overall size (the pencil shrinks in on arrival and away at the close).
     */
    public record Pose(float u, float v, float lift, float tilt, float lean, float roll, float stretch, float scale) {}

    /** The crumpled ball of paper (see {@link #ball}). */
    public record Ball(float u, float v, float lift, float size, float spin) {}

    /** What the pencil is doing, for sound cues. */
    public enum Cue { DRAW, TAP, SWISH, SCRIBBLE, CRUMPLE, TOSS }

    /** The idle fidgets and how many ticks each lasts. */
    private enum Move {
        BOB(34f),
        TWIRL(26f),
        TAP(30f),
        FLIP(30f),
        NOD(24f);

        private final float ticks;

        Move(float ticks) {
            this.ticks = ticks;
        }
    }

    public static final float NEVER = -1f;
    private SketchPencil() {}

    /** Where the hand rests on the paper while idle. */
    public static final float REST_U = 0.56f * 2f, REST_V = 0.39f * 2f;  // 1.12, 0.78 in units
    public static final float REST_LIFT = 0.13f * 2f;
    /** Held tilt (radians off the normal) and the point-leaning azimuth. */
    public static final float TILT = 0.68f;
    public static final float LEAN = 0.72f;
    /** Where the hand comes darting in from, for the opening. */
    private static final float ARRIVE_U = 1.05f * 2f, ARRIVE_V = 0.85f * 2f, ARRIVE_LIFT = 0.75f * 2f;
    private static final float ANTICIPATION = 0.45f;              // first 45% of the arrival is the wind-up
    /** Where the hand waits while ducked, and how many ticks ducking out and coming back take. */
    public static final float DUCK_U = 0.775f * 2f, DUCK_V = 0.575f * 2f, DUCK_LIFT = 0.475f * 2f;  // 1.55/1.15/0.95
    private static final float DUCK_TILT = 1.25f;
    private static final float DUCK_IN = 6f, DUCK_OUT = 8f;

    /** Idle fidgets, picked by seeded noise. */
    private static final Move[] MOVES = Move.values();
    /**
     * These must stay ascending: tap() treats the first entry as the end of the outward move and
     * the last as the start of the return.
     */
    private static final float[] TAPS = {0.36f, 0.55f, 0.74f};    // the tap instants within a TAP move

    /** The pencil's pose at {@code time}; {@code length} is the pencil's length, used by the flip. */
    public static Pose pose(SketchPlan plan, Events events, float time, float length) {
        Pose base = ducked(plan, events, time, length);
        // From closeFrom on, the close sequence replaces the drawing, idle or ducked pose
        // entirely.
        if (events.closing() && !(time < events.closeFrom())) return closing(plan, events, time, length);
        return base;
    }

    private static Pose ducked(SketchPlan plan, Events events, float time, float length) {
        // Drawing or idling, blended toward the ducked pose while a transit is on.
        Pose base = drawingOrIdling(plan, events, time, length);
        float duck = duck(events, time);
        if (duck <= 0f) return base;
        // The ducked pose leans toward the duck spot rather than along LEAN, so the blend also
        // swings the lean.
        Pose gone = duckPose(events, time);
        return blend(base, gone, duck);
    }

    /** How far off the paper the hand is right now (0 = planted, 1 = fully ducked). */
    private static float duck(Events events, float time) {
        if (!events.ducking()) return 0f;
        // dip eases from 0 to 1 over DUCK_IN ticks after transitFrom, and rise does the same over
        // DUCK_OUT ticks after transitUntil. For example, 4 ticks after transitUntil, rise =
        // ease(0.5) = 0.5, so duck = 0.5.
        float dip = ease(clamp((time - events.transitFrom()) / DUCK_IN));
        float rise = ease(clamp((time - events.transitUntil()) / DUCK_OUT));
        return dip * (1f - rise);
    }

    /** The ducked hand, bobbing gently while it waits. */
    private static Pose duckPose(Events events, float time) {
        float wag = (float) Math.sin(time * 0.12 + events.seed() * 0.001) * 0.04f;
        return new Pose(DUCK_U, DUCK_V, DUCK_LIFT + wag, DUCK_TILT + wag * 2f,
                (float) Math.atan2(DUCK_V, DUCK_U), 0f, 1f, 1f);
    }

    /** Arriving, drawing the opening strokes and hopping between them, then resting and idling. */
    private static Pose drawingOrIdling(SketchPlan plan, Events events, float time, float length) {
        List<SketchPlan.Stroke> strokes = plan.opening();
        SketchPlan.Stroke first = strokes.get(0);
        if (time < first.start()) return arriving(first, time);
        for (int i = 0; i < strokes.size(); i++) {
            SketchPlan.Stroke s = strokes.get(i);
            // The first stroke whose end has not passed wins, so strokes are read as ordered by
            // time. The list must be non-empty, since get(0) above runs unconditionally.
            if (time <= s.end()) {
                float tip = s.drawn(time);
                return onPage(s.headU(tip), s.headV(tip), 1f);            // drawing: planted, nib to paper
            }
            SketchPlan.Stroke next = i + 1 < strokes.size() ? strokes.get(i + 1) : null;
            if (next != null && time < next.start()) {
                // This is reached only when next starts after s ends, so the divisor is positive
                // and k runs from 0 to 1.
                return hop(s, next, (time - s.end()) / (next.start() - s.end()));
            }
        }
        // Done drawing: hop from the last stroke's end to the resting spot, then idle.
        SketchPlan.Stroke last = strokes.get(strokes.size() - 1);
        // cues() recomputes this idle start, and the two must agree for idle cues to line up with
        // the fidgets. For example, openTicks 40 gives a 10-tick hop, and openTicks 8 gets the
        // 4-tick floor.
        float idleFrom = last.end() + hopTicks(events);
        if (time < idleFrom) {
            float k = ease((time - last.end()) / Math.max(1e-4f, idleFrom - last.end()));
            float fromU = last.u(last.count() - 1), fromV = last.v(last.count() - 1);
            return lifted(lerp(k, fromU, REST_U), lerp(k, fromV, REST_V),
                    lerp(k, 0f, REST_LIFT) + arc(k) * 0.25f, 1f + arc(k) * 0.15f);
        }
        return idle(events, time - idleFrom, length);
    }

    /** How long the hop from the last stroke to the resting spot takes, with a floor of 4 ticks. */
    private static float hopTicks(Events events) { return Math.max(4f, events.openTicks() * 0.25f); }

    /** The pencil flying in: a wind-up hover at the arrival spot, then a swoop onto the first stroke. */
    private static Pose arriving(SketchPlan.Stroke first, float time) {
        // The floor on the divisor keeps k finite when the first stroke starts at 0.
        float k = clamp(time / Math.max(1e-4f, first.start()));
        // The wind-up: hover while growing in, pulling back a little.
        float anticipation = clamp(k / ANTICIPATION);
        if (k < ANTICIPATION) {
            float ease = ease(k / ANTICIPATION);
            float pull = ease * 0.12f;
            // The wind-up fraction doubles as scale, so the pencil grows from nothing to full size
            // before the swoop.
            return held(ARRIVE_U + pull, ARRIVE_V + pull, ARRIVE_LIFT + pull, 0.476f, 0f, 0.9f, anticipation);
        }
        float swoop = ease((k - ANTICIPATION) / (1f - ANTICIPATION));
        // The swoop starts at ARRIVE plus 0.12, which is where the wind-up's pull ends (ease(1) ×
        // 0.12), so the position does not jump at k = ANTICIPATION.
        return lifted(lerp(swoop, ARRIVE_U + 0.12f, first.u(0)), lerp(swoop, ARRIVE_V + 0.12f, first.v(0)),
                lerp(swoop, ARRIVE_LIFT + 0.12f, 0f), 1f + (1f - swoop) * 0.2f);
    }

    /** A hop in flight between two strokes, arcing higher for longer reaches. */
    private static Pose hop(SketchPlan.Stroke from, SketchPlan.Stroke to, float k) {
        float fromU = from.u(from.count() - 1), fromV = from.v(from.count() - 1);
        float ease = ease(k);
        float u = lerp(ease, fromU, to.u(0)), v = lerp(ease, fromV, to.v(0));
        float dist = (float) Math.hypot(to.u(0) - fromU, to.v(0) - fromV);
        // Arc height is 0.08 plus 0.15 per unit of reach, capped at 0.3. A reach of 1 gives 0.23,
        // and a reach beyond about 1.47 hits the cap.
        return lifted(u, v, arc(k) * Math.min(0.3f, 0.08f + dist * 0.15f), 1f + arc(k) * 0.1f);
    }

    /** The idle fidget running {@code since} ticks into idling; after 512 moves the hand just rests. */
    private static Pose idle(Events events, float since, float length) {
        float span;
        float cursor = 0f;
        // The 512 cap must match the loop in cues(), which walks the same seeded schedule to time
        // TAP and SWISH. Moves last 24 to 34 ticks, so resting begins no sooner than 12288 ticks
        // into idling.
        for (int i = 0; i < 512; i++) {
            Move move = move(events, i);
            span = move.ticks;
            if (since < cursor + span) {
                return perform(move, (since - cursor) / span, events, i, length);
            }
            cursor += span;
        }
        return rest();
    }

    private static Move move(Events events, int index) {
        int histKey = 18000 + index;
        return MOVES[(int) (RiftShatter.noise(events.seed(), histKey) * MOVES.length) % MOVES.length];
    }

    private static Pose perform(Move move, float k, Events events, int index, float length) {
        // bell is 0 at both ends, so each fidget begins and ends on the resting pose. TWIRL turns
        // 4π and FLIP 2π, both whole turns, so their end angles match the start.
        float bell = (float) Math.sin(k * Math.PI);            // 0..1..0 over the move
        switch (move) {
            case BOB -> {
                return lifted(REST_U + bell * 0.05f * (float) Math.sin(k * Math.PI * 2),
                        REST_V + bell * 0.07f, REST_LIFT + bell * 0.06f * (float) Math.sin(k * Math.PI * 3), 1f);
            }
            case TWIRL -> {
                float spin = ease(k) * (float) (Math.PI * 4);
                return held(REST_U, REST_V, REST_LIFT + bell * 0.12f, TILT - bell * 0.25f, spin,
                        1f + bell * 0.08f, 1f);
            }
            case TAP -> { return tap(k, events, index, bell); }
            case FLIP -> {
                // Spin end over end about the pencil's middle.
                float turn = ease(k) * (float) (Math.PI * 2);
                float lean = leanAt(REST_U, REST_V);
                float nibHalf = length * 0.5f;
                // The pivot is the pencil's middle at rest. At a turn of 0 or 2π the nib formula
                // below gives back REST_U, REST_V and REST_LIFT, so the flip starts and ends on
                // the resting pose.
                float pivotU = REST_U + (float) (Math.sin(TILT) * Math.cos(lean)) * nibHalf;
                float pivotV = REST_V + (float) (Math.sin(TILT) * Math.sin(lean)) * nibHalf;
                // bell raises the pivot by up to FLIP_LIFT at mid-flip, when the nib end is above
                // the pivot.
                float pivotLift = REST_LIFT + (float) Math.cos(TILT) * nibHalf + bell * FLIP_LIFT;
                float tilt = TILT + turn;
                return new Pose(pivotU - (float) (Math.sin(tilt) * Math.cos(lean)) * nibHalf,
                        pivotV - (float) (Math.sin(tilt) * Math.sin(lean)) * nibHalf,
                        pivotLift - (float) Math.cos(tilt) * nibHalf, tilt, lean, 0f, 1f, 1f);
            }
            // Only NOD reaches this branch.
            default -> {
                float nod = bell * (float) Math.sin(k * Math.PI * 4);
                return held(REST_U, REST_V, REST_LIFT + bell * 0.03f, TILT + bell * 0.28f + nod * 0.12f, 0f, 1f, 1f);
            }
        }
    }

    /** TAP: go out to a seeded spot on the page, tap it three times, then settle back. */
    private static Pose tap(float k, Events events, int index, float bell) {
        // Targets lie on a circle of radius 1.04 around the page origin, at a seeded angle.
        double angle = RiftShatter.noise(events.seed(), 18500 + index) * Math.PI * 2;
        float targetU = (float) Math.cos(angle) * 1.04f;
        float targetV = (float) Math.sin(angle) * 1.04f;
        // Out to the spot and back, dipping to the paper at each tap instant.
        float out = ease(clamp(k / TAPS[0])), back = ease(clamp((k - TAPS[TAPS.length - 1]) / (1f - TAPS[TAPS.length - 1])));
        float u = lerp(out, REST_U, targetU), v = lerp(out, REST_V, targetV);
        u = lerp(back, u, REST_U); v = lerp(back, v, REST_V);
        float lift = lerp(out, REST_LIFT, 0f);
        lift = lerp(back, lift, REST_LIFT);
        float squash = 1f;
        float hover = 1f;
        for (float tap : TAPS) {
            // near is 1 at a tap instant and falls to 0 by 0.07 of the move away from it. Inside
            // that window the length squashes by up to 0.10. Away from every tap the hand lifts
            // 0.16 per tap, scaled by bell and min(out, 1 − back); the nearest tap's window
            // lowers that to 0 at its instant.
            float near = 1f - clamp(Math.abs(k - tap) / 0.07f);
            hover = Math.min(hover, 1f - near);
            squash -= near * 0.10f;
        }
        lift += hover * TAPS.length * 0.16f * bell * Math.min(out, 1f - back);
        return new Pose(u, v, lift, TILT, leanAt(u, v), 0f, squash, 1f);
    }

    // ─── the close sequence ───

    public static final float RETURN_TO = 0.15f;    // back on the page at the first closing mark
    public static final float SCRIBBLE_TO = 0.45f;  // scribble ends, crumple begins
    public static final float CRUMPLE_TO = 0.70f;   // crumple ends, the flick begins
    public static final float FLICK_TO = 0.78f;     // the flick ends, the pencil leaves
    private static final float FLIP_LIFT = 1.25f;

    private static Pose closing(SketchPlan plan, Events events, float time, float length) {
        float s = events.closeProgress(time);
        List<SketchPlan.Stroke> strokes = plan.closing();
        SketchPlan.Stroke first = strokes.get(0);

        // RETURN: from wherever the hand was when the close began, arc onto the first closing mark.
        if (s < RETURN_TO) {
            // Evaluated at closeFrom, not time, so the starting pose stays fixed for the whole
            // return. It calls ducked() rather than pose(), because pose() at closeFrom would lead
            // straight back into closing().
            Pose from = ducked(plan, events, events.closeFrom(), length);
            Pose to = onPage(first.u(0), first.v(0), 1f);
            float k = ease(s / RETURN_TO);
            return blend(from, to, k, arc(k) * 0.35f);
        }

        // SCRIBBLE: the closing marks, hops in between, with a nervous little twitch.
        if (s < SCRIBBLE_TO) {
            List<SketchPlan.Stroke> strokesC = strokes;
            for (int i = 0; i < strokesC.size(); i++) {
                SketchPlan.Stroke st = strokesC.get(i);
                // Closing marks are timed in close progress, the same units as s. With i = 0 there
                // is no earlier mark to hop from, so the first mark goes to the drawing branch.
                if (s < st.start() && i > 0) {                         // between marks: hop
                    SketchPlan.Stroke prev = strokesC.get(i - 1);
                    return hop(prev, st, (s - prev.end()) / (st.start() - prev.end()));
                }
                if (s <= st.end()) {
                    float ink = st.drawn(s);
                    float nerve = 0.02f * (float) Math.sin(time * 4.3 + events.seed() * 0.01);
                    return onPage(st.headU(ink) + nerve, st.headV(ink) - nerve, 1f);
                }
            }
        }
        SketchPlan.Stroke last = strokes.get(strokes.size() - 1);
        float fromU = last.u(last.count() - 1), fromV = last.v(last.count() - 1);

        // CRUMPLE: lift off the last mark to hover over the sheet while it balls up.
        if (s < CRUMPLE_TO) {
            float k = ease((s - SCRIBBLE_TO) / (CRUMPLE_TO - SCRIBBLE_TO));
            // These hover coordinates (0.55, 0.62, 0.55) are also where the flick (dip 0) and the
            // exit start, so change all three together. If the marks finished before SCRIBBLE_TO,
            // k clamps to 0 here and the hand sits on the last mark's end.
            return lifted(lerp(k, fromU, 0.55f), lerp(k, fromV, 0.62f), lerp(k, 0f, 0.55f), 1f);
        }
        // FLICK: a quick dip down at the ball.
        if (s < FLICK_TO) {
            float k = (s - CRUMPLE_TO) / (FLICK_TO - CRUMPLE_TO);
            float dip = (float) Math.sin(k * Math.PI);
            return held(0.55f - dip * 0.35f, 0.62f - dip * 0.4f, 0.55f - dip * 0.35f, TILT + dip * 0.5f, 0f,
                    1f + dip * 0.12f, 1f);
        }
        // EXIT: spin back out to the arrival spot, shrinking away.
        float k = ease(clamp((s - FLICK_TO) / (1f - FLICK_TO)));
        return held(lerp(k, 0.55f, ARRIVE_U), lerp(k, 0.62f, ARRIVE_V),
                lerp(k, 0.55f, ARRIVE_LIFT), TILT, (float) (Math.PI * 2) * k, 1f + k * 0.2f, 1f - k);
    }

    // ─── the sketch's ink on the pencil ───

    /** The ink on the pencil's point at {@code time} (graphite before drawing and during the close). */
    public static SketchPlan.Ink ink(SketchPlan plan, Events events, float time) {
        // During the close the point is always graphite. Otherwise it carries the ink of the
        // latest opening stroke to have started, or graphite before the first one.
        if (events.closing() && time >= events.closeFrom()) return SketchPlan.Ink.GRAPHITE;
        SketchPlan.Ink ink = SketchPlan.Ink.GRAPHITE;
        for (SketchPlan.Stroke s : plan.opening()) {
            if (time < s.start()) break;
            ink = s.ink();
        }
        return ink;
    }

    // ─── crumpling ───

    /** The sheet's unfolded fraction at the given close progress (1 open, 0 a crumpled ball). */
    public static float crumple(float closeProgress) {
        // The result stays 0 after CRUMPLE_TO, since k is clamped.
        if (closeProgress <= SCRIBBLE_TO) return 1f;
        float k = clamp((closeProgress - SCRIBBLE_TO) / (CRUMPLE_TO - SCRIBBLE_TO));
        return lerp(ease(k), 1f, 0f);
    }

    /** The extra crease noise while crumpling, 0 when open. */
    public static float jag(float closeProgress) {
        return CRUMPLE_JAG * (1f - crumple(closeProgress));
    }

    /** The ball of paper at the given close progress, or {@code null} before crumpling starts. It
     *  grows in place while spinning, then is tossed along an arc, shrinking as it goes. */
    public static Ball ball(float closeProgress) {
        if (closeProgress <= SCRIBBLE_TO) return null;
        // The ball grows from progress 0.51 to 0.70, reaching full size exactly at CRUMPLE_TO.
        float growing = clamp((closeProgress - SCRIBBLE_TO - 0.06f) / 0.19f);
        float size = BALL_SIZE * ease(growing);
        if (closeProgress <= FLICK_TO) {          // still on the page, being shaped
            // The spin of progress × 8 carries on into the toss, where flight 0 adds nothing, so
            // there is no jump at FLICK_TO.
            return new Ball(0f, 0f, 0f, size, closeProgress * 8f);
        }
        // TOSS: out toward -u, rising and then falling.
        float flight = clamp((closeProgress - FLICK_TO) / (1f - FLICK_TO));
        // v peaks near flight 0.31 at about 0.25 and ends at −1.0, while size falls to 0 as flight
        // reaches 1.
        return new Ball(-2.4f * flight, 1.6f * flight - 2.6f * flight * flight, 0.7f * flight,
                size * (1f - flight * flight), closeProgress * 8f + flight * 14f);
    }

    // ─── sound cues: did this pencil move cross an instant? ───

    /** The cues whose instants fall in (from, to]. */
    public static List<Cue> cues(SketchPlan plan, Events events, float from, float to) {
        List<Cue> cues = new ArrayList<>(2);
        // A step that reaches closeFrom reports only close cues, and any opening or idle cues in
        // that step are dropped. Before closeFrom, progress reads as 0.
        if (events.closing() && to >= events.closeFrom()) {
            // Several marks may start within one wide step, so cue every one crossed.
            float fromC = events.closeProgress(from), toC = events.closeProgress(to);
            for (SketchPlan.Stroke s : plan.closing()) {
                if (s.start() > fromC && s.start() <= toC) cues.add(Cue.SCRIBBLE);
            }
            if (crossed(fromC, toC, SCRIBBLE_TO)) cues.add(Cue.CRUMPLE);
            if (crossed(fromC, toC, CRUMPLE_TO)) cues.add(Cue.TOSS);
            return cues;
        }
        if (SketchPlan.touchesDown(plan.opening(), from, to)) cues.add(Cue.DRAW);
        // Idle cues: each tap instant of a TAP move, and the start of a TWIRL or FLIP; none while ducked.
        if (to <= plan.opening().get(plan.opening().size() - 1).end() + hopTicks(events)
                || duck(events, to) > 0.5f) return cues;
        float cursor = plan.opening().get(plan.opening().size() - 1).end() + hopTicks(events);
        // The loop stops once a move begins after the step, and the check below skips moves that
        // ended at or before from.
        for (int i = 0; i < 512 && cursor <= to; i++) {
            Move move = move(events, i);
            float span = move.ticks;
            float endC = cursor + span;
            if (endC > from) {
                if (move == Move.TAP) {
                    for (float tap : TAPS) {
                        float at = cursor + span * tap;
                        if (at > from && at <= to) cues.add(Cue.TAP);
                    }
                } else if ((move == Move.TWIRL || move == Move.FLIP) && cursor > from && cursor <= to) {
                    cues.add(Cue.SWISH);
                }
            }
            cursor = endC;
        }
        return cues;
    }

    private static boolean crossed(float from, float to, float at) { return from < at && to >= at; }

    // ─── helpers ───

    public static final float BALL_SIZE = 0.2f;     // the ball's full size
    public static final float CRUMPLE_JAG = 0.35f;  // the crease jag at full crumple

    private static Pose rest() { return lifted(REST_U, REST_V, REST_LIFT, 1f); }

    private static Pose onPage(float u, float v, float stretch) { return new Pose(u, v, 0f, TILT, leanAt(u, v), 0f, stretch, 1f); }

    private static Pose lifted(float u, float v, float lift, float stretch) { return new Pose(u, v, lift, TILT, leanAt(u, v), 0f, stretch, 1f); }

    private static Pose held(float u, float v, float lift, float tilt, float roll, float stretch, float scale) {
        return new Pose(u, v, lift, tilt, leanAt(u, v), roll, stretch, scale);
    }

    /** The point's lean; the same everywhere on the page. */
    private static float leanAt(float u, float v) { return LEAN; }

    private static Pose blend(Pose from, Pose to, float t) { return blend(from, to, t, 0f); }

    /**
     * The extra lift is added unscaled, so callers pass a value that is 0 at both ends, as arc()
     * is. Angles are interpolated as plain numbers, without wrapping.
     */
    private static Pose blend(Pose a, Pose b, float t, float lift) {
        float k = clamp(t);
        return new Pose(lerp(k, a.u, b.u), lerp(k, a.v, b.v), lerp(k, a.lift, b.lift) + lift,
                lerp(k, a.tilt, b.tilt), lerp(k, a.lean, b.lean), lerp(k, a.roll, b.roll),
                lerp(k, a.stretch, b.stretch), lerp(k, a.scale, b.scale));
    }

    /**
     * The result is 0 at both ends and 1 at k = 0.5, and inputs outside 0..1 give 0.
     */
    private static float arc(float k) { return (float) Math.sin(clamp(k) * Math.PI); }

    /**
     * This is smoothstep, 3c² − 2c³, on the clamped input: 0 and 1 at the ends with zero slope
     * there. For example, ease(0.25) = 0.15625.
     */
    private static float ease(float t) { float c = clamp(t); return c * c * (3f - 2f * c); }
}
