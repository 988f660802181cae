// Stand-in for Minecraft: vibration game events (the stand-in sends none on).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    /**
     * Direct, unregistered holders; Minecraft registers each event and hands out its registry
     * reference.
     */
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_ACTIVATE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_DEACTIVATE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> EXPLODE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> TELEPORT = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> LIGHTNING_STRIKE = Holder.direct(new GameEvent(16));

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity entity) { return new Context(entity, null); }
        public static Context of(BlockState state) { return new Context(null, state); }
        public static Context of(Entity entity, BlockState state) { return new Context(entity, state); }
    }
}
