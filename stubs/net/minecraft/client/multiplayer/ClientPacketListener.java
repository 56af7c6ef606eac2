// Stand-in for the game's ClientPacketListener: the client's side of its server connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final ClientAdvancements advancements = new ClientAdvancements();

    /** @param connection the client-to-server direction */
    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }
    public ClientAdvancements getAdvancements() { return advancements; }
}
