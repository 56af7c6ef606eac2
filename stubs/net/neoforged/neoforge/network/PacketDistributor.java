// Stand-in for NeoForge's PacketDistributor: encodes a payload and hands its bytes to the connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * This takes a single payload, whereas NeoForge also accepts extra payloads as varargs.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null) player.connection.send(payload.type(), PayloadRegistrar.encode(payload));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        var listener = Minecraft.getInstance().getConnection();
        if (listener != null) listener.getConnection().send(payload.type(), PayloadRegistrar.encode(payload));
    }
}
