// Stand-in for the game's StreamCodec: how a payload is written to and read from bytes.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    void encode(B buffer, V value);

    V decode(B buffer);

    /** A codec whose value writes itself, read back by a decoder. */
    static <B, V> StreamCodec<B, V> ofMember(BiConsumer<V, B> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public void encode(B buffer, V value) { encoder.accept(value, buffer); }
            @Override public V decode(B buffer) { return decoder.apply(buffer); }
        };
    }
}
