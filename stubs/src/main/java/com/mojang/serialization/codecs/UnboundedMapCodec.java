// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.codecs.UnboundedMapCodec (keys encode to strings).
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

public record UnboundedMapCodec<K, V>(Codec<K> keyCodec, Codec<V> elementCodec) implements Codec<Map<K, V>> {

    @Override
    public Object encode(Map<K, V> value) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys become text via String.valueOf; Mojang's codec encodes keys only through the key
        // codec.
        value.forEach((k, v) -> out.put(String.valueOf(keyCodec.encode(k)), elementCodec.encode(v)));
        return out;
    }

    @Override
    public Map<K, V> decode(Object data) {
        Map<K, V> out = new LinkedHashMap<>();
        ((Map<?, ?>) data).forEach((k, v) -> out.put(keyCodec.decode(k), elementCodec.decode(v)));
        return out;
    }
}
