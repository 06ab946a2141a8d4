package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Stand-in for Fabric API's client play networking: packets sent go to the server that the game
 * stand-in plays, and packets it sends back reach the receiver registered for their channel.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    /**
     * The server the player has joined, set by the game stand-in.
     */
    public static volatile BiConsumer<class_2960, class_2540> server = (channel, buf) -> { };

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        server.accept(channel, buf);
    }

    /**
     * A packet from the server on the channel, as the connection hands it on.
     */
    public static void receive(class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        if (handler != null) {
            // Fabric passes the real network handler and response sender; here both are null.
            handler.receive(class_310.method_1551(), null, buf, null);
        }
    }

    /**
     * The network handler and response sender are not stood in for: the mod uses neither.
     */
    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, Object handler, class_2540 buf, Object responseSender);
    }
}
