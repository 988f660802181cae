// Stand-in for Minecraft: a kind of entity with its size and factory.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", new EntityType<>((t, l) -> null, MobCategory.MISC, 0.6F, 1.8F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand", new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F));
    public static final EntityType<net.minecraft.world.entity.LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", new EntityType<>(net.minecraft.world.entity.LightningBolt::new, MobCategory.MISC, 0F, 0F));
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = register("falling_block", new EntityType<>(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.Marker> MARKER = register("marker", new EntityType<>(net.minecraft.world.entity.Marker::new, MobCategory.MISC, 0F, 0F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    /** The game's own entity types are entries of its registry, as its bootstrap makes them. */
    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), type);
    }

    public T create(Level level) { return factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public String getDescriptionId() {
        net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath();
    }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return net.minecraft.tags.TagData.contains(tag, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> sized(float w, float h) { width = w; height = h; return this; }
        /**
         * clientTrackingRange, updateInterval, fireImmune, noSummon and noSave only return the
         * builder in this stub, while Minecraft's set the tracking range, update interval and fire
         * immunity, and bar the type from summoning and saving.
         */
        public Builder<T> clientTrackingRange(int r) { return this; }
        public Builder<T> updateInterval(int i) { return this; }
        public Builder<T> fireImmune() { return this; }
        public Builder<T> noSummon() { return this; }
        public Builder<T> noSave() { return this; }
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, width, height); }
    }
}
