// Stand-in for NeoForge: the mod's core shaders. There is no GPU here, so no program ever loads and none is handed back.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resources;
    private final List<ShaderInstance> registered;

    public RegisterShadersEvent(ResourceProvider resources, List<ShaderInstance> registered) {
        this.resources = resources;
        this.registered = registered;
    }

    public ResourceProvider getResourceProvider() { return resources; }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        registered.add(shader);
    }
}
