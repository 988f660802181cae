// Stand-in for Minecraft: where damage came from.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causing;
    private final Entity direct;
    private final Vec3 position;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 position) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
        this.position = position;
    }

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Holder<DamageType> typeHolder() { return type; }
    public DamageType type() { return type.value(); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean is(net.minecraft.tags.TagKey<DamageType> tag) { return type.unwrapKey().map(k -> net.minecraft.tags.TagData.contains(tag, k.location())).orElse(false); }
    public Entity getEntity() { return causing; }
    public Entity getDirectEntity() { return direct; }
    public Vec3 getSourcePosition() { return position != null ? position : direct != null ? direct.position() : null; }
    public String getMsgId() { return type().msgId(); }

    /**
     * Picks the .player key whenever a causing entity exists, whereas the game uses the plain key
     * then (or .item for a named weapon) and .player only for a kill credit.
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String key = "death.attack." + getMsgId();
        return causing == null ? Component.translatable(key, killed.getDisplayName())
                : Component.translatable(key + ".player", killed.getDisplayName(), causing.getDisplayName());
    }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
