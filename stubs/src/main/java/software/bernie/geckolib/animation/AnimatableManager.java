// Stand-in for GeckoLib: the controllers of one animatable instance, made from its registerControllers.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return controllers; }

    /** Asks each controller what it plays now. */
    public void tick(T animatable) {
        for (AnimationController<T> c : controllers.values()) c.process(animatable);
    }

    public static final class ControllerRegistrar {
        @SuppressWarnings("rawtypes")
        private final Map controllers;

        @SuppressWarnings("rawtypes")
        ControllerRegistrar(Map controllers) { this.controllers = controllers; }

        @SuppressWarnings("unchecked")
        public ControllerRegistrar add(AnimationController<?>... added) {
            for (AnimationController<?> c : added) controllers.put(c.getName(), c);
            return this;
        }
    }
}
