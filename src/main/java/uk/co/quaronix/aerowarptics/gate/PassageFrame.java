/*
 * Samples the passage effect at one moment and packages it for a shader post chain. at fills each
 * field from GatePassage's curves, given the age, forecast, arrival time and seed. uniforms then
 * turns the frame into named float arrays, with the caller's aspect ratio added last.
 */
package uk.co.quaronix.aerowarptics.gate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rendered passage's full uniform set at one moment.
 */
public record PassageFrame(
        float depth,
        float rush,
        float roll,
        float swayX,
        float swayY,
        float chroma,
        float flare,
        float splash,
        float veil,
        float clock,
        float seed) {

    /** The uniform names, in the order {@link #uniforms} writes them. */
    public static final List<String> UNIFORMS = List.of(
            "Depth", "Rush", "Roll", "Sway", "Chroma", "Flare", "Splash", "Veil", "Clock", "Seed", "Aspect");

    /**
     * Clock is the age divided by 20, so an age of 30 gives 1.5; the seed passes through
     * unchanged, only narrowed to float.
     */
    public static PassageFrame at(
            final double age, final double forecast, final double arrived, final double seed) {
        return new PassageFrame(
                (float) GatePassage.depth(age, forecast),
                (float) GatePassage.rush(age, forecast),
                (float) GatePassage.roll(age, seed),
                (float) GatePassage.swayX(age, forecast, arrived, seed),
                (float) GatePassage.swayY(age, forecast, arrived, seed),
                (float) GatePassage.chroma(age, forecast),
                (float) GatePassage.flare(age, forecast, arrived),
                (float) GatePassage.splash(age, forecast),
                (float) GatePassage.veil(age, forecast, arrived),
                (float) (age / 20.0),
                (float) seed);
    }

    /** The uniforms a post-chain pass consumes, ready to write. */
    public Map<String, float[]> uniforms(final float aspect) {
        // A LinkedHashMap keeps the insertion order, which matches UNIFORMS, and Sway is the one
        // two-component entry, holding swayX then swayY.
        final Map<String, float[]> uniforms = new LinkedHashMap<>();
        uniforms.put("Depth", new float[] {depth});
        uniforms.put("Rush", new float[] {rush});
        uniforms.put("Roll", new float[] {roll});
        uniforms.put("Sway", new float[] {swayX, swayY});
        uniforms.put("Chroma", new float[] {chroma});
        uniforms.put("Flare", new float[] {flare});
        uniforms.put("Splash", new float[] {splash});
        uniforms.put("Veil", new float[] {veil});
        uniforms.put("Clock", new float[] {clock});
        uniforms.put("Seed", new float[] {seed});
        uniforms.put("Aspect", new float[] {aspect});
        return uniforms;
    }
}
