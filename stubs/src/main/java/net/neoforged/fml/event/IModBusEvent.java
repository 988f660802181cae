// Stand-in for NeoForge: marks events that go on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
