/*
 * Writes the join frame that carries the access token. SoopDecoder also builds this class for the
 * server's join reply and stores bj_id in the token field.
 */
package bot.colla.soop.chat;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class JoinChannelPacket implements SoopPacket {
    public static final int SVC_CODE = 0x1;

    private final String token;

    public JoinChannelPacket(String token) {
        this.token = token;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        byte[] tokenBytes = this.token.getBytes(StandardCharsets.UTF_8);
        buf.writeByte(0xA5);
        buf.writeShortLE(SVC_CODE);
        // The length counts 0xA1, the token bytes, the 0 terminator and the 0xA0 end marker, so a
        // 10-byte token gives 13.
        buf.writeShortLE(tokenBytes.length + 3);
        buf.writeShortLE(0);
        buf.writeByte(0xA1);
        buf.writeBytes(tokenBytes);
        buf.writeByte(0);
        buf.writeByte(0xA0);
    }
}
