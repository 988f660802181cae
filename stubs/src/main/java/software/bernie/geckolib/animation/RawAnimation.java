// Stand-in for GeckoLib: a sequence of named animations, each played once or looped.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Equality here is by identity, unlike GeckoLib's RawAnimation, which compares the stages.
 */
public final class RawAnimation {
    public record Stage(String animationName, boolean loop) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String name) {
        stages.add(new Stage(name, false));
        return this;
    }

    public RawAnimation thenLoop(String name) {
        stages.add(new Stage(name, true));
        return this;
    }

    public List<Stage> getAnimationStages() { return stages; }

    @Override public String toString() { return stages.toString(); }
}
