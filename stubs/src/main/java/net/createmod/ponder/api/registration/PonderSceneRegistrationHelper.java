// Stand-in for Ponder: registers storyboards under the components (items) they explain.
package net.createmod.ponder.api.registration;

import java.util.function.Function;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

public interface PonderSceneRegistrationHelper<T> {
    /** {@code schematicPath} is read under the plugin's mod id, in ponder/. */
    void addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard, ResourceLocation... tags);

    <S> PonderSceneRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen);
}
