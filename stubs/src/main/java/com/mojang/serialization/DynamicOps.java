// Stand-in for DataFixerUpper: how to build and read values of one serialized form (JSON, NBT, ...).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/**
 * Here mergeToList, mergeToMap with one key, remove and convertTo have default bodies, while
 * DataFixerUpper's DynamicOps declares them abstract for each ops to implement.
 */
public interface DynamicOps<T> {

    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default Number getNumberValue(T input, Number fallback) {
        return getNumberValue(input).result().orElse(fallback);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    /**
     * When two entries share a key, the later one silently replaces the earlier one here;
     * DataFixerUpper's getMap collects with Pair.toMap and turns the resulting
     * IllegalStateException into an error result.
     */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    default boolean isEmpty(T input) {
        return input == null || input.equals(empty());
    }

    /** A primitive value can only be written into an empty prefix. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (isEmpty(prefix)) {
            return DataResult.success(value);
        }
        return DataResult.error(() -> "Cannot write " + value + " into the non-empty value " + prefix, value);
    }

    default DataResult<T> mergeToMap(T map, T key, T value) {
        Map<T, T> one = new LinkedHashMap<>();
        one.put(key, value);
        return mergeToMap(map, one);
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        if (isEmpty(map)) {
            return DataResult.success(createMap(values));
        }
        return getMapValues(map).map(entries -> {
            Map<T, T> merged = new LinkedHashMap<>();
            entries.forEach(p -> merged.put(p.getFirst(), p.getSecond()));
            merged.putAll(values);
            return createMap(merged);
        }).mapError(message -> "Cannot add fields to " + map + ": " + message);
    }

    default DataResult<T> mergeToList(T list, T value) {
        if (isEmpty(list)) {
            return DataResult.success(createList(Stream.of(value)));
        }
        return getStream(list).map(values -> createList(Stream.concat(values, Stream.of(value))))
                .mapError(message -> "Cannot add an element to " + list + ": " + message);
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
        });
    }

    default T remove(T input, String key) {
        return getMapValues(input).result()
                .map(entries -> createMap(entries.filter(p -> !getStringValue(p.getFirst()).result()
                        .map(key::equals).orElse(false))))
                .orElse(input);
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    /** Rebuilds the value in another form: maps, lists, numbers, booleans, strings; else empty. */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // DataFixerUpper leaves convertTo abstract; this default probes map, list, number, boolean
        // and string in turn, and anything that matches none of them becomes outOps.empty().
        if (outOps == this) {
            return (U) input;
        }
        if (isEmpty(input)) {
            return outOps.empty();
        }
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            List<Pair<U, U>> entries = map.getOrThrow()
                    .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond())))
                    .collect(Collectors.toList());
            return outOps.createMap(entries.stream());
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            List<U> values = list.getOrThrow().map(v -> convertTo(outOps, v)).collect(Collectors.toList());
            return outOps.createList(values.stream());
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            Number n = number.getOrThrow();
            if (n instanceof Integer i) {
                return outOps.createInt(i);
            } else if (n instanceof Long l) {
                return outOps.createLong(l);
            } else if (n instanceof Byte b) {
                return outOps.createByte(b);
            } else if (n instanceof Short s) {
                return outOps.createShort(s);
            } else if (n instanceof Float f) {
                return outOps.createFloat(f);
            } else if (n instanceof Double d) {
                return outOps.createDouble(d);
            }
            return outOps.createNumeric(n);
        }
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) {
            return outOps.createBoolean(bool.getOrThrow());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return outOps.createString(string.getOrThrow());
        }
        return outOps.empty();
    }
}
