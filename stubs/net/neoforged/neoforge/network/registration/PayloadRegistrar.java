// Stand-in for NeoForge's PayloadRegistrar: records each payload's codec, handler and direction,
// which the network stand-ins use to encode, decode and handle it.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler, boolean toClient) {}

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new HashMap<>();

    private final String version;

    /**
     * The version is kept but never compared, so a version mismatch never refuses a connection
     * here, unlike NeoForge.
     */
    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Connections are never refused here, so optional changes nothing. */
    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A second registration under the same id silently replaces the first, whereas NeoForge
        // rejects duplicates.
        REGISTERED.put(type.id(), new Registration<>(codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registration<>(codec, handler, false));
        return this;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Registration<T> of(CustomPacketPayload.Type<?> type) {
        return (Registration<T>) REGISTERED.get(type.id());
    }

    public static byte[] encode(CustomPacketPayload payload) {
        Registration<CustomPacketPayload> r = of(payload.type());
        if (r == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        r.codec().encode(buf, payload);
        return buf.toByteArray();
    }

    /** Null when nothing is registered under that type for that direction. */
    public static CustomPacketPayload decode(CustomPacketPayload.Type<?> type, boolean toClient, byte[] bytes) {
        Registration<CustomPacketPayload> r = of(type);
        return r == null || r.toClient() != toClient ? null : r.codec().decode(new RegistryFriendlyByteBuf(bytes));
    }

    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        Registration<CustomPacketPayload> r = of(payload.type());
        r.handler().handle(payload, context);
    }
}
