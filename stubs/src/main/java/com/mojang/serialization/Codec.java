// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.Codec: it encodes to and decodes from a plain
// Java tree (Map<String, Object>, List, String, Number, Boolean) where the real one goes through DynamicOps.
package com.mojang.serialization;

import com.mojang.serialization.codecs.UnboundedMapCodec;

import java.util.function.Function;

public interface Codec<A> {

    Codec<String> STRING = of(s -> s, o -> (String) o);
    Codec<Long> LONG = of(l -> l, o -> ((Number) o).longValue());

    Object encode(A value);

    A decode(Object data);

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override public Object encode(A value) { return encoder.apply(value); }
            @Override public A decode(Object data) { return decoder.apply(data); }
        };
    }

    static <K, V> UnboundedMapCodec<K, V> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new UnboundedMapCodec<>(keyCodec, elementCodec);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encode(from.apply(s)), o -> to.apply(decode(o)));
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((value, map) -> map.put(name, encode(value)), map -> {
            // A missing key throws here; real codecs return an error DataResult.
            if (!map.containsKey(name)) throw new IllegalArgumentException("No key " + name + " in " + map);
            return decode(map.get(name));
        });
    }
}
