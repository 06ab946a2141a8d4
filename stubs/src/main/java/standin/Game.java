package standin;

import bot.colla.donation.net.ChatPacket;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_7157;

/**
 * The game stand-in: does the host's part (Fabric loads the mod's client entry point and fires the
 * command registration; the client runs the player's commands and shows the chat) and plays the
 * game server the player has joined, which tells the mod the amounts it accepts and prints every
 * packet the mod sends it.
 */
public final class Game implements FabricClientCommandSource {
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final Consumer<String> output;
    public volatile int permission;

    public Game(int permission, Consumer<String> output) throws Exception {
        this.permission = permission;
        this.output = output;
        class_338.output = output;
        ClientPlayNetworking.server = this::receive;
        try (Reader reader = new InputStreamReader(Game.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Only the first client entrypoint is loaded, unlike Fabric Loader, which runs each
            // one listed.
            String entrypoint = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
    }

    /**
     * The server's StatusPacket: the accepted amounts.
     */
    public void sendStatus(int... amounts) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(amounts.length);
        Arrays.stream(amounts).forEach(buf::method_10804);
        ClientPlayNetworking.receive(new class_2960("donation", "main"), buf);
    }

    private void receive(class_2960 channel, class_2540 buf) {
        output.accept("[server] " + channel + " " + buf.method_10818(ChatPacket.Type.class) + " " + buf.method_19772() + " " + buf.method_10816());
    }

    /**
     * Runs a chat line that starts with '/' as a client command, on the client thread, and waits.
     */
    public int command(String line) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return dispatcher.execute(line.substring(1), this);
            } catch (CommandSyntaxException e) {
                output.accept(e.getMessage());
                return 0;
            }
        }, class_310.method_1551()).join();
    }

    @Override
    public void sendFeedback(class_2561 message) {
        class_310.method_1551().field_1705.method_1743().method_1812(message);
    }

    @Override
    public void sendError(class_2561 message) {
        // Errors show here exactly like feedback, as plain text with no error colour.
        sendFeedback(message);
    }

    @Override
    public boolean method_9259(int level) {
        return permission >= level;
    }

    public static void main(String[] args) throws Exception {
        Game game = new Game(Integer.getInteger("game.permission", 2), System.out::println);
        game.sendStatus(Arrays.stream(System.getProperty("game.accepted", "5,100,500").split(","))
                .mapToInt(amount -> Integer.parseInt(amount.trim())).toArray());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("/")) {
                game.command(line);
            }
        }
        System.exit(0);
    }
}
