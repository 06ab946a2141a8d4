package bot.colla.donation.net;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The mod's channel to the game server: donations go out on it and the server's StatusPacket comes
 * in on it.
 */
public class NetworkManager {
    /**
     * The server must listen on the same id, donation:main.
     */
    public static final class_2960 CHANNEL = new class_2960("donation", "main");

    public static void register() {
        // Each packet on this channel replaces the accepted amounts.
        ClientPlayNetworking.registerGlobalReceiver(CHANNEL, (client, handler, buf, responseSender) -> StatusPacket.read(buf));
    }

    /**
     * Called from netty threads as well as from commands, so the send is handed to the client
     * thread.
     */
    public static void sendToServer(Packet packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        // Written on the caller's thread; only the send runs later.
        packet.write(buf);
        class_310.method_1551().execute(() -> ClientPlayNetworking.send(CHANNEL, buf));
    }
}
