// Stand-in for Create: the keys of Create's own registries.
package com.simibubi.create.api.registry;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreateRegistries {
    public static final ResourceKey<Registry<FanProcessingType>> FAN_PROCESSING_TYPE =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "fan_processing_type"));
    public static final ResourceKey<Registry<DisplaySource>> DISPLAY_SOURCE =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("create", "display_source"));

    static {
        // Loading this stub calls BuiltInRegistries.byKey for both keys; Create's own class only
        // declares the keys.
        BuiltInRegistries.byKey(FAN_PROCESSING_TYPE);
        BuiltInRegistries.byKey(DISPLAY_SOURCE);
    }

    private CreateRegistries() {
    }
}
