/*
 * Declares the five custom payloads exchanged between client and server, and registers each with
 * its codec and handler under version "1". Three travel server to client (a step to show, a
 * tutorial end, a progress counter) and are sent through the three send helpers at the bottom; two
 * travel client to server (an advance or choice, and a client-observed event) and are passed to
 * TutorialManager. Every handler defers its work with enqueueWork onto the main thread, and the
 * server handlers act only when the sender is a ServerPlayer. Each codec writes fields in record
 * order with per-string length caps, and its reader must use the same order and caps.
 */
package com.valrivex.heylisten.net;

import com.valrivex.heylisten.client.ClientTutorial;
import com.valrivex.heylisten.runtime.TutorialManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** All packet payloads and network registration, plus helpers for sending to a player. */
public final class Network {
    private Network() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string; optional() lets a connection go ahead
        // when the other side lacks these payloads.
        PayloadRegistrar r = event.registrar("1").optional();
        r.playToClient(ShowStep.TYPE, ShowStep.CODEC, Network::clientShowStep);
        r.playToClient(EndTutorial.TYPE, EndTutorial.CODEC, Network::clientEndTutorial);
        r.playToClient(Progress.TYPE, Progress.CODEC, Network::clientProgress);
        r.playToServer(Advance.TYPE, Advance.CODEC, Network::serverAdvance);
        r.playToServer(ClientEvent.TYPE, ClientEvent.CODEC, Network::serverClientEvent);
    }

    // ---- payloads ----

    public record ShowStep(String tutorialId, String stepId, String stepJson) implements CustomPacketPayload {
        /**
         * Cap in characters for the step JSON (2^18); writeUtf throws if the string is longer, and
         * readUtf rejects anything longer than this.
         */
        private static final int MAX = 262144;
        public static final CustomPacketPayload.Type<ShowStep> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("heylisten", "show_step"));
        /**
         * ofMember takes an encoder of (payload, buffer) and a decoder from the buffer; the
         * decoder reads fields in exactly the order write emits them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShowStep> CODEC = StreamCodec.ofMember(
                (p, b) -> p.write(b),
                b -> new ShowStep(b.readUtf(256), b.readUtf(256), b.readUtf(MAX)));
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUtf(tutorialId, 256);
            b.writeUtf(stepId, 256);
            b.writeUtf(stepJson, MAX);
        }
        @Override public CustomPacketPayload.Type<ShowStep> type() { return TYPE; }
    }

    public record EndTutorial(String tutorialId, boolean completed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EndTutorial> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("heylisten", "end_tutorial"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EndTutorial> CODEC = StreamCodec.ofMember(
                (p, b) -> p.write(b),
                b -> new EndTutorial(b.readUtf(256), b.readBoolean()));
        /**
         * The id comes first, then the flag as a single boolean byte; the decoder reads them in
         * that order.
         */
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUtf(tutorialId, 256);
            b.writeBoolean(completed);
        }
        @Override public CustomPacketPayload.Type<EndTutorial> type() { return TYPE; }
    }

    public record Progress(String stepId, int have, int need) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Progress> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("heylisten", "progress"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Progress> CODEC = StreamCodec.ofMember(
                (p, b) -> p.write(b),
                b -> new Progress(b.readUtf(256), b.readVarInt(), b.readVarInt()));
        /**
         * VarInts keep small counts short, for example have 3 and need 5 take one byte each, while
         * a negative value takes five bytes.
         */
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUtf(stepId, 256);
            b.writeVarInt(have);
            b.writeVarInt(need);
        }
        @Override public CustomPacketPayload.Type<Progress> type() { return TYPE; }
    }

    public record Advance(String tutorialId, String stepId, String choiceId) implements CustomPacketPayload {
        /** Sentinel choice id meaning "the player quit". */
        public static final String QUIT = "#quit";
        public static final CustomPacketPayload.Type<Advance> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("heylisten", "advance"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Advance> CODEC = StreamCodec.ofMember(
                (p, b) -> p.write(b),
                b -> new Advance(b.readUtf(256), b.readUtf(256), b.readUtf(256)));
        /**
         * All three strings are capped at 256 characters on both write and read, including the
         * QUIT sentinel when it is sent as the choice.
         */
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUtf(tutorialId, 256);
            b.writeUtf(stepId, 256);
            b.writeUtf(choiceId, 256);
        }
        @Override public CustomPacketPayload.Type<Advance> type() { return TYPE; }
    }

    /** Reports a client-observed event to the server. */
    public record ClientEvent(String kind, String arg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientEvent> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("heylisten", "client_event"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientEvent> CODEC = StreamCodec.ofMember(
                (p, b) -> p.write(b),
                b -> new ClientEvent(b.readUtf(64), b.readUtf(512)));
        /**
         * kind is capped at 64 and arg at 512 characters; a longer value makes encoding throw
         * rather than truncate.
         */
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUtf(kind, 64);
            b.writeUtf(arg, 512);
        }
        @Override public CustomPacketPayload.Type<ClientEvent> type() { return TYPE; }
    }

    // ---- handlers ----

    private static void clientShowStep(ShowStep p, IPayloadContext ctx) {
        // Payload handlers run off the main thread, so client tutorial state is changed only
        // inside enqueueWork.
        ctx.enqueueWork(() -> ClientTutorial.show(p));
    }

    private static void clientEndTutorial(EndTutorial p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientTutorial.end(p));
    }

    private static void clientProgress(Progress p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientTutorial.progress(p));
    }

    private static void serverAdvance(Advance p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // ctx.player() is the sender; the instanceof check also binds the ServerPlayer that
            // TutorialManager needs.
            if (ctx.player() instanceof ServerPlayer sp) {
                TutorialManager.onAdvance(sp, p);
            }
        });
    }

    private static void serverClientEvent(ClientEvent p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                TutorialManager.onClientEvent(sp, p);
            }
        });
    }

    // ---- player facades ----

    public static void sendStep(ServerPlayer p, String tutorialId, String stepId, String stepJson) {
        // Each helper wraps its arguments in a new payload record and sends it to that single
        // player only.
        PacketDistributor.sendToPlayer(p, new ShowStep(tutorialId, stepId, stepJson));
    }

    public static void sendEnd(ServerPlayer p, String tutorialId, boolean completed) {
        PacketDistributor.sendToPlayer(p, new EndTutorial(tutorialId, completed));
    }

    public static void sendProgress(ServerPlayer p, String stepId, int have, int need) {
        PacketDistributor.sendToPlayer(p, new Progress(stepId, have, need));
    }
}
