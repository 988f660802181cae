// Stand-in for NeoForge: the game event bus (mod-bus events are refused on it, as in the real loader).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(type -> {
                if (IModBusEvent.class.isAssignableFrom(type))
                    throw new IllegalArgumentException("Mod bus event " + type.getSimpleName() + " may not be registered on the game bus");
            })
            .build();

    private NeoForge() {
    }
}
