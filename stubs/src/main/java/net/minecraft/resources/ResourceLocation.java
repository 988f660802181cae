// Stand-in for Minecraft: a namespaced id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * No characters are checked, unlike the game, which throws ResourceLocationException for an
     * invalid namespace or path.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation tryParse(String id) {
        return id == null || id.isEmpty() ? null : parse(id);
    }

    public static DataResult<ResourceLocation> read(String id) {
        return DataResult.success(parse(id));
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    public ResourceLocation withPath(String path) { return new ResourceLocation(namespace, path); }
    public ResourceLocation withPrefix(String prefix) { return new ResourceLocation(namespace, prefix + path); }
    public ResourceLocation withSuffix(String suffix) { return new ResourceLocation(namespace, path + suffix); }

    public String toLanguageKey() { return namespace + "." + path; }
    public String toLanguageKey(String type) { return type + "." + namespace + "." + path.replace('/', '.'); }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    /**
     * Orders by the whole "namespace:path" text, whereas the game compares paths first and
     * namespaces only on a tie.
     */
    @Override public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
