// Stand-in for Minecraft: the vanilla status effects the mod asks about (no effect is ever applied here).
package net.minecraft.world.effect;

public final class MobEffects {
    public static final Object INVISIBILITY = "minecraft:invisibility";

    private MobEffects() {
    }
}
