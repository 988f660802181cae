// Stand-in for Ponder: the plugins mods added, and the storyboards they register, by component.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();

    /** One registered storyboard: the component it explains and the schematic it starts from. */
    public record Entry(ResourceLocation component, ResourceLocation schematic, PonderStoryBoard storyBoard) {}

    private PonderIndex() {}

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    /** Asks every plugin for its scenes, as Ponder does when it loads. */
    public static List<Entry> scenes() {
        List<Entry> out = new ArrayList<>();
        for (PonderPlugin plugin : PLUGINS) plugin.registerScenes(helper(plugin.getModId(), Function.identity(), out));
        return out;
    }

    private static <T> PonderSceneRegistrationHelper<T> helper(String modId, Function<T, ResourceLocation> key, List<Entry> out) {
        return new PonderSceneRegistrationHelper<>() {
            @Override
            public void addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard, ResourceLocation... tags) {
                out.add(new Entry(key.apply(component), ResourceLocation.fromNamespaceAndPath(modId, schematicPath), storyBoard));
            }

            @Override
            public <S> PonderSceneRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) {
                return helper(modId, keyGen.andThen(key), out);
            }
        };
    }
}
