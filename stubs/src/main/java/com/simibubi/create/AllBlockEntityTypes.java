// Stand-in for Create: the Create block entity types the stand-ins use, registered under "create".
package com.simibubi.create;

import java.util.Set;

import com.simibubi.create.content.trains.track.TrackBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Here the types are plain BlockEntityType fields registered when the class loads; Create holds
 * them as Registrate BlockEntityEntry fields, read with get().
 */
public final class AllBlockEntityTypes {
    public static final BlockEntityType<TrackBlockEntity> TRACK = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "track"),
            new BlockEntityType<>(TrackBlockEntity::new, Set.of(AllBlocks.TRACK.get()), null));
    public static final BlockEntityType<com.simibubi.create.content.contraptions.chassis.StickerBlockEntity> STICKER = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "sticker"),
            new BlockEntityType<>((pos, state) -> new com.simibubi.create.content.contraptions.chassis.StickerBlockEntity(AllBlockEntityTypes.STICKER, pos, state),
                    Set.of(AllBlocks.STICKER.get()), null));

    private AllBlockEntityTypes() {
    }
}
