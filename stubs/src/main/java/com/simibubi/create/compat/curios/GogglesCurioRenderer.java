// Stand-in for Create: draws Create's goggles worn in a curio slot.
package com.simibubi.create.compat.curios;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.curios.api.client.ICurioRenderer;

public class GogglesCurioRenderer implements ICurioRenderer {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("create", "goggles"), "goggles");

    public GogglesCurioRenderer(ModelPart model) { }
}
