/*
 * A fixed donation record sent to the game server: write puts the type, then the nickname, then
 * the amount into the buffer, and that order is what goes out on the channel.
 */
package bot.colla.donation.net;

import com.mojang.serialization.Codec;

import net.minecraft.class_2540;
import net.minecraft.class_3542;

/**
 * One donation: its type, the donor's nickname (or a mission's title) and the amount.
 */
public class ChatPacket implements Packet {
    private final Type type;
    private final String nickname;
    /**
     * For CHZZK donations this is already divided by 100, so 500 cheese arrives as 5.
     */
    private final int amount;

    public ChatPacket(Type type, String nickname, int amount) {
        this.type = type;
        this.nickname = nickname;
        this.amount = amount;
    }

    @Override
    public void write(class_2540 buf) {
        buf.method_10817(type);
        buf.method_10814(nickname);
        buf.method_10804(amount);
    }

    public enum Type implements class_3542 {
        BALLOON,
        ADBALLOON,
        BATTLE_MISSION,
        CHALLENGE_MISSION,
        VIDEO_BALLOON,
        CHEESE,
        VIDEO_DONATION;

        public static final Codec<Type> CODEC = class_3542.method_28140(Type::values);

        @Override
        public String method_15434() {
            // Returns name(), so renaming a constant changes this string.
            return name();
        }
    }
}
