package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/** The rain-streak texture: vanilla's own rain.png, run through the recolour. */
@OnlyIn(Dist.CLIENT)
final class RiftRainTexture extends SimpleTexture {
    /**
     * Lives in the mod's own namespace, so the recoloured copy never replaces vanilla's rain.png.
     */
    static final ResourceLocation LOCATION = AeroWarptics.id("dynamic/rift_rain");
    private static final ResourceLocation VANILLA_RAIN =
            ResourceLocation.withDefaultNamespace("textures/environment/rain.png");

    private RiftRainTexture() {
        super(VANILLA_RAIN);
    }

    /**
     * Registers the streak texture unless one of ours is already there. A missing-texture
     * placeholder is left in place.
     */
    static void ensureRegistered() {
        TextureManager uploader = Minecraft.getInstance().getTextureManager();
        // The null default makes an unregistered location come back as null rather than as a
        // substitute.
        AbstractTexture known = uploader.getTexture(LOCATION, null);
        // Registers when nothing is there, or when something other than the missing placeholder or
        // one of ours is. Repeated calls therefore register only once.
        if (known == null
                || (known != MissingTextureAtlasSprite.getTexture() && !(known instanceof RiftRainTexture))) {
            uploader.register(LOCATION, new RiftRainTexture());
        }
    }

    @Override
    protected TextureImage getTextureImage(ResourceManager manager) {
        TextureImage source = TextureImage.load(manager, VANILLA_RAIN);
        try {
            NativeImage image = source.getImage();
            image.applyToAllPixels(abgr -> {
                // NativeImage pixels are ABGR in memory.
                int argb = RiftRainTint.recolour(abgr & 0xFF, (abgr >> 8) & 0xFF, (abgr >> 16) & 0xFF, abgr >>> 24);
                // recolour returns ARGB, so red and blue swap back into ABGR while alpha and green
                // stay put: 0xAARRGGBB becomes 0xAABBGGRR.
                return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
            });
            // Same metadata as the source image.
            return new TextureImage(source.getTextureMetadata(), image);
        } catch (IOException noImage) {
            // No rain.png to recolour: hand the failure on to the texture loader.
            return new TextureImage(noImage);
        }
    }
}
