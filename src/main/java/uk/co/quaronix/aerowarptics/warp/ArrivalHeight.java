package uk.co.quaronix.aerowarptics.warp;

/** How high above its target a warping ship comes out. */
public final class ArrivalHeight {
    private ArrivalHeight() {}

    /**
     * Blocks above {@code targetY} the ship's keel arrives at. Holding altitude within the same
     * dimension keeps the keel where it is now; otherwise the preferred height, never below 0.
     */
    public static int planned(int preferred, boolean hold, boolean sameDimension, double shipMinY, int targetY) {
        if (hold && sameDimension) return (int) Math.floor(shipMinY) - targetY;
        return Math.max(0, preferred);
    }
}
