package uk.co.quaronix.aerowarptics.probe;

/**
 * The chunk holds a sounding needs: how far round a centre chunk a region
 * ticket must reach for a square of ground to be loaded.
 */
public final class ProbeTicket {

    private ProbeTicket() {
    }

    /**
     * The ticket radius in chunks that loads every chunk within {@code blocks}
     * of any block in the centre chunk. 64 blocks gives 4, 72 gives 5; zero or
     * less holds only the centre chunk.
     */
    public static int radiusFor(int blocks) {
        // A centre anywhere in its chunk reaches at most 15 blocks further than the chunk's own
        // edge, so the reach rounds up to whole chunks.
        return Math.max(0, (blocks + 15) >> 4);
    }
}
