// Stand-in for DataFixerUpper: the field groups that RecordCodecBuilder.Instance.group returns.
package com.mojang.datafixers;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class Products {
    private Products() {
    }

    public static final class P1<O, T1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P1(RecordCodecBuilder<O, T1> t1) {
            // List.of rejects a null builder with a NullPointerException, here and in every larger
            // P class below. DataFixerUpper's product types store each builder in its own field
            // and do no null check.
            this.fields = List.of(t1);
        }

        /**
         * This apply, like every apply below, ignores the instance argument and passes the fields
         * straight to RecordCodecBuilder.combine. In DataFixerUpper, apply joins the fields
         * through the given applicative instance and can return any result type, not only O.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0]));
        }
    }

    public static final class P2<O, T1, T2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P2(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
            this.fields = List.of(t1, t2);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public static final class P3<O, T1, T2, T3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P3(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
            this.fields = List.of(t1, t2, t3);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P4(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
            this.fields = List.of(t1, t2, t3, t4);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P5(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            this.fields = List.of(t1, t2, t3, t4, t5);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P6(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P7(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P8(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }

    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P9(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }

    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P10(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9]));
        }
    }

    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P11(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10]));
        }
    }

    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P12(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11]));
        }
    }

    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P13(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12, RecordCodecBuilder<O, T13> t13) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12]));
        }
    }

    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P14(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12, RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]));
        }
    }

    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P15(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12, RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14, RecordCodecBuilder<O, T15> t15) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14]));
        }
    }

    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P16(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12, RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14, RecordCodecBuilder<O, T15> t15, RecordCodecBuilder<O, T16> t16) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14], (T16) v[15]));
        }
    }
}
