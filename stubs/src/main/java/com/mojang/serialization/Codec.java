// Stand-in for DataFixerUpper: turns values into a serialized form through DynamicOps, and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.PrimitiveCodec;

public interface Codec<A> {

    /** Writes the value into the prefix (usually {@code ops.empty()}). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Reads a value; the second of the pair is what is left of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    // ---- plain values ----

    PrimitiveCodec<Boolean> BOOL = primitive("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    PrimitiveCodec<Byte> BYTE = primitive("Byte", (ops, t) -> ops.getNumberValue(t).map(Number::byteValue),
            DynamicOps::createByte);
    PrimitiveCodec<Short> SHORT = primitive("Short", (ops, t) -> ops.getNumberValue(t).map(Number::shortValue),
            DynamicOps::createShort);
    PrimitiveCodec<Integer> INT = primitive("Int", (ops, t) -> ops.getNumberValue(t).map(Number::intValue),
            DynamicOps::createInt);
    PrimitiveCodec<Long> LONG = primitive("Long", (ops, t) -> ops.getNumberValue(t).map(Number::longValue),
            DynamicOps::createLong);
    PrimitiveCodec<Float> FLOAT = primitive("Float", (ops, t) -> ops.getNumberValue(t).map(Number::floatValue),
            DynamicOps::createFloat);
    PrimitiveCodec<Double> DOUBLE = primitive("Double", (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue),
            DynamicOps::createDouble);
    PrimitiveCodec<String> STRING = primitive("String", DynamicOps::getStringValue, DynamicOps::createString);

    /** A primitive codec from a reader and a writer written against any ops (hence Object). */
    @SuppressWarnings("unchecked")
    private static <A> PrimitiveCodec<A> primitive(String name,
            BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader,
            BiFunction<DynamicOps<Object>, A, Object> writer) {
        return new PrimitiveCodec<>() {
            @Override
            public <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return reader.apply((DynamicOps<Object>) ops, input);
            }

            @Override
            public <T> T write(DynamicOps<T> ops, A value) {
                return (T) writer.apply((DynamicOps<Object>) ops, value);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    // ---- building codecs ----

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;

            // The supplier runs on first use, and its codec is kept in a plain field with no
            // locking. DataFixerUpper memoizes it through Guava's Suppliers.memoize, which runs it
            // only once even across threads.
            private Codec<A> get() {
                if (codec == null) {
                    codec = supplier.get();
                }
                return codec;
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return get().encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> values = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (A a : input) {
                    element.encodeStart(ops, a).resultOrPartial(errors::add).ifPresent(values::add);
                }
                DataResult<T> result = DataResult.success(prefix);
                for (T value : values) {
                    result = result.flatMap(list -> ops.mergeToList(list, value));
                }
                if (values.isEmpty()) {
                    result = ops.isEmpty(prefix) ? DataResult.success(ops.createList(values.stream())) : result;
                }
                return withErrors(result, errors);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> element.parse(ops, t).resultOrPartial(errors::add).ifPresent(values::add));
                    // The remainder here is always ops.empty(). DataFixerUpper's list codec
                    // returns a list of the elements that failed to decode as the remainder.
                    return withErrors(DataResult.success(Pair.of(List.copyOf(values), ops.empty())), errors);
                });
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> entries = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                input.forEach((k, v) -> {
                    Optional<T> key = keyCodec.encodeStart(ops, k).resultOrPartial(errors::add);
                    Optional<T> value = valueCodec.encodeStart(ops, v).resultOrPartial(errors::add);
                    if (key.isPresent() && value.isPresent()) {
                        entries.put(key.get(), value.get());
                    }
                });
                return withErrors(ops.mergeToMap(prefix, entries), errors);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> map = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(p -> {
                        Optional<K> key = keyCodec.parse(ops, p.getFirst()).resultOrPartial(errors::add);
                        Optional<V> value = valueCodec.parse(ops, p.getSecond()).resultOrPartial(errors::add);
                        if (key.isPresent() && value.isPresent()) {
                            map.put(key.get(), value.get());
                        }
                    });
                    // Map.copyOf has no defined iteration order, so the input's entry order is
                    // lost; DataFixerUpper keeps it. The remainder here is ops.empty(), where
                    // DataFixerUpper returns the input itself.
                    return withErrors(DataResult.success(Pair.of(Map.copyOf(map), ops.empty())), errors);
                });
            }

            @Override
            public String toString() {
                return "Map[" + keyCodec + " -> " + valueCodec + "]";
            }
        };
    }

    /** Tries the first codec, then the second. Encodes with whichever side the value holds. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> left = first.decode(ops, input);
                if (left.isSuccess()) {
                    return left.map(p -> p.mapFirst(Either::left));
                }
                DataResult<Pair<S, T>> right = second.decode(ops, input);
                if (right.isSuccess()) {
                    return right.map(p -> p.mapFirst(Either::right));
                }
                String message = left.error().get().message() + "; " + right.error().get().message();
                return DataResult.error(() -> "Neither form fits: " + message);
            }
        };
    }

    /** Reads with the primary codec, falling back to the alternative; always writes with the primary. */
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return primary.encode(input, ops, prefix);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> first = primary.decode(ops, input);
                if (first.isSuccess()) {
                    return first;
                }
                DataResult<Pair<A, T>> second = (DataResult<Pair<A, T>>) (DataResult<?>) alternative.decode(ops, input);
                // When both codecs fail, only the primary's error is returned. DataFixerUpper
                // builds withAlternative on Codec.either, so its error names both failures.
                return second.isSuccess() ? second : first;
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(checkRange(min, max));
    }

    static Codec<Long> longRange(long min, long max) {
        return LONG.validate(checkRange(min, max));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(checkRange(min, max));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(checkRange(min, max));
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    private static <R> DataResult<R> withErrors(DataResult<R> result, List<String> errors) {
        if (errors.isEmpty()) {
            return result;
        }
        String message = String.join("; ", errors);
        if (result instanceof DataResult.Error<R> e) {
            return DataResult.error(() -> message + "; " + e.message(), e.partialValue().orElse(null));
        }
        return DataResult.error(() -> message, result.result().orElse(null));
    }

    // ---- changing a codec ----

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input)
                        .flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** A value that fails to decode becomes the fallback. */
    default Codec<A> orElse(A fallback) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> result = self.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(Pair.of(fallback, input));
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<A> stable() {
        // This returns the codec unchanged. DataFixerUpper's stable() wraps the codec so that its
        // results carry a stable lifecycle.
        return this;
    }

    // ---- fields ----

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return self.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    /** A missing key gives empty; a present key that fails to decode is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return optionalField(name, false);
    }

    /** A missing key gives empty; a present key that fails to decode also gives empty. */
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) {
        return optionalField(name, true);
    }

    /** A missing key gives the default, and the default is left out when encoding. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return lenientOptionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    private MapCodec<Optional<A>> optionalField(String name, boolean lenient) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                DataResult<A> result = self.parse(ops, value);
                if (result.isError() && lenient) {
                    return DataResult.success(Optional.empty());
                }
                return result.map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + self + "]";
            }
        };
    }

    // ---- dispatch on a type key ----

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /**
     * A map whose {@code typeKey} entry, read with this codec, picks the MapCodec that reads the
     * rest of the map.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) {
                    return DataResult.error(() -> "No key " + typeKey + " in " + input);
                }
                return self.parse(ops, typeValue)
                        .flatMap(k -> ((MapCodec<E>) codec.apply(k)).decode(ops, input));
            }

            @Override
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A k = type.apply(input);
                DataResult<T> typeValue = self.encodeStart(ops, k);
                prefix.add(typeKey, typeValue);
                return ((MapCodec<E>) codec.apply(k)).encode(input, ops, prefix);
            }
        }.codec();
    }
}
