/*
 * A fixed eight-byte keep-alive frame. SoopSocket echoes the decoder's shared instance back, so
 * every keep-alive write sends these same bytes.
 */
package bot.colla.soop.chat;

import io.netty.buffer.ByteBuf;

public class KeepAlivePacket implements SoopPacket {
    public static final int SVC_CODE = 0x0;
    private static final byte[] BYTES = new byte[]{(byte)0xA5, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, (byte)0xA0};

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBytes(BYTES);
    }
}
