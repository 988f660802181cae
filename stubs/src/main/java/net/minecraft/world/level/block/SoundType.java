// Stand-in for Minecraft: a block's sounds (the stand-in plays none).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType(), METAL = new SoundType(), GLASS = new SoundType(), WOOD = new SoundType(),
            AMETHYST = new SoundType(), NETHERITE_BLOCK = new SoundType(), COPPER = new SoundType(), DEEPSLATE = new SoundType(),
            LODESTONE = new SoundType(), SCULK = new SoundType(), CHAIN = new SoundType(), ANVIL = new SoundType(), EMPTY = new SoundType();
}
