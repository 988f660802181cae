// Stand-in for Create: Create's own registries, filled by DeferredRegister like the game's.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class CreateBuiltInRegistries {
    public static final Registry<DisplaySource> DISPLAY_SOURCE = BuiltInRegistries.byKey(CreateRegistries.DISPLAY_SOURCE);

    private CreateBuiltInRegistries() {
    }
}
