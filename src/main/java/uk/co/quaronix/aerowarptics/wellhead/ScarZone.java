package uk.co.quaronix.aerowarptics.wellhead;

/**
 * A zone scarred by a blast, around {@code centre} out to {@code radius}, that fades between
 * {@code began} and {@code expires}.
 */
public record ScarZone(long centre, int radius, long began, long expires) {

    /** How much of the scar is left: 1 when it began, 0 once it has expired. */
    public double strength(long now) {
        // An empty or backward span reads as spent, which also avoids dividing by zero.
        if (now >= this.expires || this.expires <= this.began) {
            return 0;
        }
        // Example: began 0, expires 200 and now 50 give 0.75. Before it began, the clamp holds it
        // at 1.
        return Math.max(0, Math.min(1, (double) (this.expires - now) / (this.expires - this.began)));
    }

    public boolean over(long now) {
        return now >= this.expires;
    }

    /** How deep a position {@code distance} blocks from the centre is in the scar, {@code 0}..1. */
    public double depth(double distance) {
        return this.radius <= 0 ? 0 : Math.max(0, 1 - distance / this.radius);
    }

    /** The load a position {@code distance} blocks from the centre bears from this zone. */
    public double bears(double distance, long now) {
        double depth = this.depth(distance);
        // Even at the edge a scarred position bears 30% of the strength. At distance 5 in radius
        // 10, it bears 0.65.
        return depth <= 0 ? 0 : this.strength(now) * (0.3 + 0.7 * depth);
    }
}
