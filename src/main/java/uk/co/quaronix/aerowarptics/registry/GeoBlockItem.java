/*
 * Gives a block item GeckoLib animation. The constructor turns short asset names into full
 * resource paths for the geometry, texture and animation files. The item registers one looping
 * controller that plays the named idle animation, and its instance cache holds GeckoLib's
 * per-instance animation state. The accessors expose the three paths along with the block width.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * A block item drawn in hand and in inventories by GeckoLib: the block's geometry, texture and
 * animation, looping its idle animation.
 */
public class GeoBlockItem extends BlockItem implements GeoItem {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;
    private final RawAnimation idle;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public GeoBlockItem(Block block, Item.Properties properties, String model, String texture, String animation, String idleAnim) {
        super(block, properties);
        // A model name "x" becomes geo/x.geo.json in the mod namespace. The texture path is always
        // under textures/block, so an item's texture has to sit there too.
        this.model = AeroWarptics.id("geo/" + model + ".geo.json");
        this.texture = AeroWarptics.id("textures/block/" + texture + ".png");
        this.animation = AeroWarptics.id("animations/" + animation + ".animation.json");
        this.idle = RawAnimation.begin().thenLoop(idleAnim);
    }

    /** How many blocks across the item's model is, so the renderer can scale it to one slot. */
    public int blocks() {
        return 1;
    }

    public ResourceLocation model() { return model; }
    public ResourceLocation texture() { return texture; }
    public ResourceLocation animation() { return animation; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 gives no blend into the loop. setAndContinue keeps the idle
        // loop playing on every animation tick, so the item is never still.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
