package bot.colla.donation.net;

import net.minecraft.class_2540;

/**
 * A packet the mod sends to the game server.
 */
public interface Packet {

    /**
     * Writes only the fields; no packet id precedes them on the channel.
     */
    void write(class_2540 buf);
}
