// Stand-in for Minecraft: a baked model part; here only the layer it was baked from.
package net.minecraft.client.model.geom;

public class ModelPart {
    private final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) { this.layer = layer; }

    public ModelLayerLocation layer() { return layer; }
}
