// Stand-in for Minecraft: bakes entity model layers.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(layer); }
}
