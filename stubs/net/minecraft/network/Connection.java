// Stand-in for the game's Connection: one direction of the link between the server and a client.
// It takes a payload's bytes and decodes them with the registered codec; the registered handler runs
// when the receiving side next reads its connection (flush), as a packet arrives a moment later in
// the game. Chat sent down it is shown to the receiving player.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    private final boolean toClient;
    private final Supplier<Player> receiver;
    private final Consumer<String> log;
    private final Consumer<Component> chat;
    private final Queue<CustomPacketPayload> inbox = new ArrayDeque<>();

    /**
     * @param toClient whether this is the server-to-client direction
     * @param receiver the player on the receiving side (for the server, the sender's ServerPlayer);
     *                 null when that side has no client here, so payloads are shown and not handled
     * @param log      told of each payload delivered
     * @param chat     shows system messages to the receiving player
     */
    public Connection(boolean toClient, Supplier<Player> receiver, Consumer<String> log, Consumer<Component> chat) {
        this.toClient = toClient;
        this.receiver = receiver;
        this.log = log;
        this.chat = chat;
    }

    public void chat(Component message) {
        chat.accept(message);
    }

    /** Decodes and handles a payload; one the other side never registered for this direction is dropped. */
    public void send(CustomPacketPayload.Type<?> type, byte[] bytes) {
        CustomPacketPayload payload = PayloadRegistrar.decode(type, toClient, bytes);
        if (payload == null) {
            log.accept("dropped unregistered payload " + type.id());
            return;
        }
        log.accept((toClient ? "server -> client " : "client -> server ") + payload);
        if (receiver != null) inbox.add(payload);
    }

    /** Handles what has arrived, on the caller's (the main) thread; true if there was anything. */
    public boolean flush() {
        boolean any = !inbox.isEmpty();
        while (!inbox.isEmpty()) {
            PayloadRegistrar.handle(inbox.poll(), new IPayloadContext() {
                @Override
                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    // flush already runs on the main thread
                    task.run();
                    return CompletableFuture.completedFuture(null);
                }

                @Override
                public Player player() {
                    return receiver.get();
                }
            });
        }
        return any;
    }
}
