/*
 * An outbound frame that writes its own bytes; SoopSocket's encoder calls toBytes for each one
 * written.
 */
package bot.colla.soop.chat;

import io.netty.buffer.ByteBuf;

public interface SoopPacket {
    void toBytes(ByteBuf buf);
}
