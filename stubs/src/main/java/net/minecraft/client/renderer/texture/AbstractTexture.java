// Stand-in for Minecraft: a GPU texture; nothing is uploaded.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    public abstract void load(ResourceManager manager) throws IOException;

    @Override public void close() { }
}
