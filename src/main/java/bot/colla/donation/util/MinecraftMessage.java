package bot.colla.donation.util;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Shows the mod's messages in the player's chat.
 */
public class MinecraftMessage {
    /**
     * Every printed line starts with this prefix, e.g. "[후원] SOOP 연동을 중지합니다."
     */
    public static final class_2561 TAG = class_2561.method_43470("[후원] ");

    /**
     * Called from network and scheduler threads, so the chat line is added on the client thread.
     */
    public static void print(String message) {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.field_1705.method_1743().method_1812(TAG.method_27661().method_27693(message)));
    }
}
