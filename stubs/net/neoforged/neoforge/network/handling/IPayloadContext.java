// Stand-in for NeoForge's IPayloadContext: where a payload arrived and how to get onto the main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The player on the receiving side: the sender on the server, the local player on the client. */
    Player player();
}
