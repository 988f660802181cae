// Stand-in for Minecraft: a number range in advancement data: a single number, or {"min": a, "max": b} with either end open.
package net.minecraft.advancements.critereon;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public interface MinMaxBounds<T extends Number> {
    record Ints(Optional<Integer> min, Optional<Integer> max) implements MinMaxBounds<Integer> {
        public static final Ints ANY = new Ints(Optional.empty(), Optional.empty());
        private static final Codec<Ints> RANGE = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("min").forGetter(Ints::min),
                Codec.INT.optionalFieldOf("max").forGetter(Ints::max)
        ).apply(i, Ints::new));
        /**
         * Encoding always takes the range form, so exactly(3) is written {"min":3,"max":3};
         * Minecraft writes a bare 3.
         */
        public static final Codec<Ints> CODEC = Codec.withAlternative(RANGE, Codec.INT.xmap(Ints::exactly, b -> b.min.orElse(0)));

        public static Ints exactly(int value) { return new Ints(Optional.of(value), Optional.of(value)); }

        public static Ints atLeast(int value) { return new Ints(Optional.of(value), Optional.empty()); }

        public boolean matches(int value) {
            return min.map(m -> value >= m).orElse(true) && max.map(m -> value <= m).orElse(true);
        }
    }
}
