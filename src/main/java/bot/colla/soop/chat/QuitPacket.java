/*
 * A fixed eight-byte frame with service code 2, which SoopSocket.close writes just before closing
 * the channel.
 */
package bot.colla.soop.chat;

import io.netty.buffer.ByteBuf;

public class QuitPacket implements SoopPacket {
    public static final int SVC_CODE = 0x2;
    private static final byte[] BYTES = new byte[]{(byte)0xA5, 0x2, 0x0, 0x1, 0x0, 0x0, 0x0, (byte)0xA0};

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBytes(BYTES);
    }
}
