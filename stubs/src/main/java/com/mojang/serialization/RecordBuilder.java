// Stand-in for DataFixerUpper: collects the fields of a map value while a MapCodec encodes.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Unlike DataFixerUpper, where RecordBuilder is an interface with several builder implementations,
 * this stub is a single final class.
 */
public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() {
        return ops;
    }

    public RecordBuilder<T> add(T key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial(errors::add).ifPresent(v -> add(key, v));
        return this;
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        result.error().ifPresent(e -> errors.add(e.message()));
        return this;
    }

    /** Merges the collected fields into the prefix (a map or the empty value). */
    public DataResult<T> build(T prefix) {
        DataResult<T> merged = ops.mergeToMap(prefix, fields);
        if (errors.isEmpty()) {
            return merged;
        }
        String message = errors.stream().collect(Collectors.joining("; "));
        return DataResult.error(() -> message, merged.result().orElse(null));
    }
}
