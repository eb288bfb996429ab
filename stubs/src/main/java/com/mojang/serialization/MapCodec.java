// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.MapCodec (fields of a Java map; see Codec).
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface MapCodec<A> {

    void encode(A value, Map<String, Object> into);

    A decode(Map<String, ?> from);

    static <A> MapCodec<A> of(BiConsumer<A, Map<String, Object>> encoder, Function<Map<String, ?>, A> decoder) {
        return new MapCodec<>() {
            @Override public void encode(A value, Map<String, Object> into) { encoder.accept(value, into); }
            @Override public A decode(Map<String, ?> from) { return decoder.apply(from); }
        };
    }

    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
