// Stand-in for Minecraft: a ray cast through blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, net.minecraft.world.phys.shapes.CollisionContext ctx) {
        this(from, to, block, fluid, (Entity) null);
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    public boolean hits(BlockState state, BlockGetter level, BlockPos pos) {
        // Every liquid counts as a hit unless fluid is NONE, so SOURCE_ONLY and WATER do not
        // filter as in Minecraft.
        if (state.liquid()) return fluid != Fluid.NONE;
        return block == Block.OUTLINE || block == Block.VISUAL ? !state.getShape(level, pos).isEmpty() : !state.getCollisionShape(level, pos).isEmpty();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
