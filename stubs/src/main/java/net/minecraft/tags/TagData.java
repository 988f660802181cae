// Stand-in for Minecraft: tag contents, read from data/<ns>/tags/<registry>/<name>.json on the class path; a missing tag is empty.
package net.minecraft.tags;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

public final class TagData {
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new HashMap<>();

    private TagData() {
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return id != null && entries(tag).contains(id);
    }

    /** A tag entry another mod's data would give (the stand-ins ship no data files). */
    public static synchronized void add(TagKey<?> tag, ResourceLocation id) { entries(tag).add(id); }

    /**
     * Reads a tag file on first request and caches it for the rest of the run, whereas the game
     * fills tags from data packs on each reload.
     */
    public static synchronized Set<ResourceLocation> entries(TagKey<?> tag) {
        Set<ResourceLocation> have = CACHE.get(tag);
        if (have != null) return have;
        Set<ResourceLocation> out = new HashSet<>();
        CACHE.put(tag, out);
        String dir = tag.registry().location().getPath();
        String folder = dir;
        String path = "data/" + tag.location().getNamespace() + "/tags/" + folder + "/" + tag.location().getPath() + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) return out;
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values")) {
                String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (v.startsWith("#")) out.addAll(entries(new TagKey<>(tag.registry(), ResourceLocation.parse(v.substring(1)))));
                else out.add(ResourceLocation.parse(v));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }
}
