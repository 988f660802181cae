// Stand-in for Create: the entity that shows a carriage in the world; riders are its passengers.
package com.simibubi.create.content.trains.entity;

import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class CarriageContraptionEntity extends AbstractContraptionEntity {
    public UUID trainId;

    protected CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
