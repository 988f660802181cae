// Stand-in for Minecraft: the fluid in a block.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    /**
     * Fixed here; Minecraft derives amount and source from its fluid.
     */
    public FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return source && !isEmpty(); }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public boolean is(Fluid fluid) { return type == fluid; }
}
