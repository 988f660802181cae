// Stand-in for NeoForge: the mod's core shaders, each handed back to its owner once loaded.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resources;
    private final List<ShaderInstance> loaded;

    public RegisterShadersEvent(ResourceProvider resources, List<ShaderInstance> loaded) {
        this.resources = resources;
        this.loaded = loaded;
    }

    public ResourceProvider getResourceProvider() { return resources; }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        loaded.add(shader);
        onLoaded.accept(shader);
    }
}
