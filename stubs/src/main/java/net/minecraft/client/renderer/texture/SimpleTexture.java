// Stand-in for Minecraft: a texture read from one image file; no image file is read here.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    @Override
    public void load(ResourceManager manager) throws IOException {
        try (TextureImage image = getTextureImage(manager)) {
            // Unlike Minecraft, the image is only fetched, never uploaded, so load just rethrows
            // the read failure.
            image.getImage();
        }
    }

    protected TextureImage getTextureImage(ResourceManager manager) { return TextureImage.load(manager, location); }

    /** An image with its settings, or the failure to read it. */
    public static class TextureImage implements AutoCloseable {
        private final TextureMetadataSection metadata;
        private final NativeImage image;
        private final IOException failure;

        public TextureImage(IOException failure) {
            this.failure = failure;
            this.metadata = null;
            this.image = null;
        }

        public TextureImage(TextureMetadataSection metadata, NativeImage image) {
            this.failure = null;
            this.metadata = metadata;
            this.image = image;
        }

        /** The stand-in has no image files: every read fails. */
        public static TextureImage load(ResourceManager manager, ResourceLocation location) {
            return new TextureImage(new IOException("No texture files are read: " + location));
        }

        public TextureMetadataSection getTextureMetadata() { return metadata; }

        public NativeImage getImage() throws IOException {
            if (failure != null) throw failure;
            return image;
        }

        @Override public void close() { if (image != null) image.close(); }
    }
}
