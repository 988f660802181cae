// Stand-in for GeckoLib: picks, each frame, which animation an animatable plays (no keyframes are played here).
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> handler;
    private RawAnimation current;
    private boolean playing;

    /**
     * Ignores animatable and transitionTicks; in GeckoLib the ticks set a blend time between
     * animations.
     */
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() { return name; }

    public void setAnimation(RawAnimation animation) { current = animation; }

    public RawAnimation getCurrentRawAnimation() { return playing ? current : null; }

    void process(T animatable) {
        playing = handler.handle(new AnimationState<>(animatable, this)) == PlayState.CONTINUE;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
