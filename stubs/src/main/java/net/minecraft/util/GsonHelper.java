// Stand-in for Minecraft: typed reads from JSON objects that fail with a plain message.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    /**
     * Minecraft's messages also name the expected type when a member is missing, and the type
     * found on a mismatch; this stub's messages stop short of both.
     */
    private static JsonElement member(JsonObject json, String name) {
        if (!json.has(name)) throw new JsonSyntaxException("Missing " + name);
        return json.get(name);
    }

    public static String getAsString(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a string");
        return e.getAsString();
    }

    public static JsonArray getAsJsonArray(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + name + " to be an array");
        return e.getAsJsonArray();
    }

    public static JsonObject getAsJsonObject(JsonObject json, String name) {
        JsonElement e = member(json, name);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + name + " to be an object");
        return e.getAsJsonObject();
    }
}
