/*
 * A fixed set of guide diagrams, each holding a constant height that callers read through
 * height().
 */
package uk.co.quaronix.aerowarptics.guide;

// Each guide diagram and the height it takes up on its page.
public enum GuideDiagram {
    /**
     * NONE has a height of zero, unlike every other constant, which has a height from 40 to 56.
     */
    NONE(0),
    FRONTISPIECE(56),
    DRIVE(44),
    BOW(44),
    EXTENDER(44),
    BOND(44),
    ANCHOR(44),
    CHART(44),
    NETWORK(44),
    ARRIVAL(44),
    REDSTONE(44),
    CORRIDOR(48),
    CRUISE(44),
    BEACON(44),
    STABILISER(44),
    VENT(44),
    BUTTON(44),
    DETECTOR(44),
    PROBE(48),
    FIX(44),
    GATE(48),
    GATE_PAIR(44),
    PASSAGE(44),
    TRAIN(44),
    PLOTTER(44),
    WARD(44),
    BERTH(44),
    SIPHON(44),
    CHUTE(44),
    MODULATOR(44),
    FLOTILLA(40),
    GOGGLES(44),
    FISSURE(48),
    WELLHEAD(44),
    SUNDERER(44),
    FAN(44),
    PEARL(44),
    SCAR_MAP(44),
    CRADLE(44),
    STORMGLASS(44),
    CHECKLIST(48);

    /**
     * The constructor sets this once from each constant's argument, and nothing changes it
     * afterwards.
     */
    private final int height;

    GuideDiagram(int height) {
        this.height = height;
    }

    public int height() {
        return height;
    }
}
