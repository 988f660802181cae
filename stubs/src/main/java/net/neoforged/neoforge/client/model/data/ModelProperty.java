// Stand-in for NeoForge: a typed key in a model's per-block data.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
