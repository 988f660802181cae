// Stand-in for Minecraft: how a dimension's sky, clouds and fog look.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

public abstract class DimensionSpecialEffects {
    /** The registered looks, by effects id. */
    public static final java.util.Map<net.minecraft.resources.ResourceLocation, DimensionSpecialEffects> EFFECTS = new java.util.HashMap<>();

    public enum SkyType { NONE, NORMAL, END }

    /** The overworld's look: clouds at 192 and the normal sky. */
    public static final DimensionSpecialEffects OVERWORLD = new DimensionSpecialEffects(192F, true, SkyType.NORMAL, false, false) {
        // Returns the fog colour unchanged, while Minecraft's overworld scales it by brightness.
        @Override public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) { return fogColor; }
        @Override public boolean isFoggyAt(int x, int y) { return false; }
    };

    /** The look registered under a dimension's id, or the overworld's. */
    public static DimensionSpecialEffects forDimension(net.minecraft.resources.ResourceLocation dimension) {
        return EFFECTS.getOrDefault(dimension, OVERWORLD);
    }

    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    protected DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    public float getCloudHeight() { return cloudLevel; }
    public boolean hasGround() { return hasGround; }
    public SkyType skyType() { return skyType; }
    public boolean forceBrightLightmap() { return forceBrightLightmap; }
    public boolean constantAmbientLight() { return constantAmbientLight; }

    public abstract Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness);
    public abstract boolean isFoggyAt(int x, int y);
}
