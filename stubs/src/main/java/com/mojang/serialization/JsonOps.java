// Stand-in for DataFixerUpper: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import java.math.BigDecimal;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(p -> object.add(keyText(p.getFirst()), p.getSecond()));
        return object;
    }

    private static String keyText(JsonElement key) {
        return key.isJsonPrimitive() ? key.getAsString() : key.toString();
    }

    /** Whole numbers come back as Integer or Long, others as Double. */
    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // DataFixerUpper's JsonOps returns Gson's getAsNumber() as it is; this stub narrows the
        // value, so a JSON 1.0 decodes as Integer 1 here, because longValueExact accepts a zero
        // fraction.
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            BigDecimal decimal = p.getAsBigDecimal();
            try {
                long whole = decimal.longValueExact();
                if (whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE) {
                    return DataResult.success((int) whole);
                }
                return DataResult.success(whole);
            } catch (ArithmeticException notWhole) {
                return DataResult.success(decimal.doubleValue());
            }
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) {
                return DataResult.success(p.getAsBoolean());
            }
            if (p.isNumber()) {
                return DataResult.success(p.getAsNumber().byteValue() != 0);
            }
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) {
            return DataResult.success(p.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            return DataResult.success(array.asList().stream());
        }
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject object) {
            return DataResult.success(object.entrySet().stream()
                    .map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a json object: " + input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
