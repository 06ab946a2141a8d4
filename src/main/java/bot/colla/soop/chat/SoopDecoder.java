/*
 * Turns one length-delimited frame into at most one message: a KeepAlivePacket, a
 * JoinChannelPacket, or a ChatPacket for balloon, ad-balloon, mission or video-balloon events. A
 * frame starts with 0xA5, a little-endian service code, a length and a result code, then holds
 * tagged fields and ends with 0xA0. expect and the read and skip helpers check each tag and throw
 * CorruptedFrameException on a mismatch.
 */
package bot.colla.soop.chat;

import bot.colla.donation.net.ChatPacket;
import bot.colla.donation.net.StatusPacket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

public class SoopDecoder extends ByteToMessageDecoder {
    private static final int SVC_SENDBALLOON = 0x9;
    private static final int SVC_ADCON_EFFECT = 0xE;
    private static final int SVC_SENDBALLOONSUB = 0x16;
    private static final int SVC_ADCON_EFFECTSUB = 0x19;
    private static final int SVC_VODBALLOON = 0x1A;
    private static final int SVC_VODADCON = 0x1B;
    private static final int SVC_STATION_ADCON = 0x1C;
    private static final int SVC_MISSION = 0x22;
    private static final int SVC_VIDEO_BALLOON = 0x23;
    private static final int SVC_VIDEO_BALLOON_SUB = 0x24;

    private static final KeepAlivePacket KEEP_ALIVE_PACKET = new KeepAlivePacket();

    /**
     * Only these service codes are decoded; a frame with any other code is discarded whole.
     */
    private static final Set<Integer> ACCEPTED_PACKETS = Set.of(
            KeepAlivePacket.SVC_CODE,
            JoinChannelPacket.SVC_CODE,
            SVC_SENDBALLOON,
            SVC_ADCON_EFFECT,
            SVC_SENDBALLOONSUB,
            SVC_ADCON_EFFECTSUB,
            SVC_VODBALLOON,
            SVC_VODADCON,
            SVC_STATION_ADCON,
            SVC_MISSION,
            SVC_VIDEO_BALLOON,
            SVC_VIDEO_BALLOON_SUB
    );

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        expect(in, (byte)0xA5);
        int svcCode = in.readShortLE();
        if (!ACCEPTED_PACKETS.contains(svcCode)) {
            // The whole frame has to be consumed, because bytes left unread would stay in the
            // decoder's cumulation and be read as part of the next frame.
            in.skipBytes(in.readableBytes());
            return;
        }

        // Skips the length field, which the frame splitter has already used.
        in.skipBytes(2);

        int resultCode = in.readShortLE();
        // A non-zero result code drops the frame with no output.
        if (resultCode != 0) {
            in.skipBytes(in.readableBytes());
            return;
        }

        switch (svcCode) {
            case KeepAlivePacket.SVC_CODE -> out.add(KEEP_ALIVE_PACKET);
            case JoinChannelPacket.SVC_CODE -> {
                // Of ch_num, bj_id and chat_round, only bj_id is kept, and the socket only prints
                // a notice for this reply.
                readInt(in); // ch_num
                String bjId = readString(in); // bj_id
                readShort(in); // chat_round

                out.add(new JoinChannelPacket(bjId));
            }
            case SVC_SENDBALLOON, SVC_SENDBALLOONSUB, SVC_VODBALLOON -> {
                skipString(in); // giftDate
                skipString(in); // privacy_indver
                String nickname = readString(in); // user_nick
                // The live balloon codes carry user_type and ident_gubun before the amount, but
                // SVC_VODBALLOON does not, so reading them for it would misplace the gift.
                if (svcCode == SVC_SENDBALLOON || svcCode == SVC_SENDBALLOONSUB) {
                    readInt(in); // user_type
                    readShort(in); //ident_gubun
                }
                int gift = readInt(in);
                readInt(in); // kind

                // When StatusPacket.canAccept rejects an amount, nothing is emitted, but the
                // fields have all been read, so the end-marker check below still lines up.
                if (StatusPacket.canAccept(gift)) {
                    out.add(new ChatPacket(ChatPacket.Type.BALLOON, nickname, gift));
                }
            }
            case SVC_ADCON_EFFECT, SVC_ADCON_EFFECTSUB, SVC_VODADCON, SVC_STATION_ADCON -> {
                readInt(in); // country
                skipString(in); // report_url
                skipString(in); // titleNo
                String nickname = readString(in); // nickname
                skipString(in); // id
                skipString(in); // bj_id
                // Only the effect codes carry title, details and resource_name, and later
                // color_type and ident_gubun. The VOD and station codes go straight to p_type.
                if (svcCode == SVC_ADCON_EFFECT || svcCode == SVC_ADCON_EFFECTSUB) {
                    skipString(in); // title
                    skipString(in); // details
                    skipString(in); // resource_name
                }
                int gift = readInt(in); // p_type
                if (svcCode == SVC_ADCON_EFFECT || svcCode == SVC_ADCON_EFFECTSUB) {
                    readInt(in); // color_type
                    readShort(in); //ident_gubun
                }

                if (StatusPacket.canAccept(gift)) {
                    out.add(new ChatPacket(ChatPacket.Type.ADBALLOON, nickname, gift));
                }
            }
            case SVC_MISSION -> {
                // The body is one JSON string. CHALLENGE_SETTLE maps settle_count through
                // StatusPacket.findNearestAmount, where -1 emits nothing, and GIFT checks
                // gift_count with canAccept. Other types produce no output.
                JsonObject json = JsonParser.parseString(readString(in)).getAsJsonObject();
                String type = json.get("type").getAsString();
                if ("CHALLENGE_SETTLE".equals(type)) {
                    int settleCount = json.get("settle_count").getAsInt();
                    int count = StatusPacket.findNearestAmount(settleCount);
                    if (count != -1) {
                        String title = json.get("title").getAsString();
                        out.add(new ChatPacket(ChatPacket.Type.CHALLENGE_MISSION, title, count));
                    }
                } else if ("GIFT".equals(type)) {
                    int count = json.get("gift_count").getAsInt();
                    if (StatusPacket.canAccept(count)) {
                        String nickname = json.get("user_nick").getAsString();
                        out.add(new ChatPacket(ChatPacket.Type.BATTLE_MISSION, nickname, count));
                    }
                }
            }
            case SVC_VIDEO_BALLOON, SVC_VIDEO_BALLOON_SUB -> {
                readInt(in); // country
                skipString(in); // report_url
                skipString(in); // titleNo
                String nickname = readString(in); // user_nick
                readInt(in); // user_type
                readShort(in); // ident_gubun
                // After the same prefix as the ad balloons, three numeric fields come before the
                // gift, and five trailing strings still have to be consumed.
                readShort(in); // vod_balloon_type
                int gift = readInt(in); // gift
                skipString(in); // resource_name
                skipString(in); // id
                skipString(in); // user_id
                skipString(in); // id2
                skipString(in); // product_id

                if (StatusPacket.canAccept(gift)) {
                    out.add(new ChatPacket(ChatPacket.Type.VIDEO_BALLOON, nickname, gift));
                }
            }
        }

        // Every decoded frame must end with 0xA0, so a misread layout throws here.
        expect(in, (byte)0xA0);
    }

    /**
     * Reads one byte and throws unless it equals b. The & 0xFF keeps the hex text unsigned, so
     * 0xA0 prints as a0.
     */
    private static void expect(ByteBuf in, byte b) {
        if (in.readByte() != b) {
            throw new CorruptedFrameException("Expected 0x" + Integer.toHexString(b & 0xFF));
        }
    }

    /**
     * Tagged fields: 0xA8 comes before a little-endian short, 0xA9 before an int, and 0xA1 before
     * a string that ends with a 0 byte.
     */
    private static short readShort(ByteBuf in) {
        expect(in, (byte)0xA8);
        return in.readShortLE();
    }

    private static int readInt(ByteBuf in) {
        expect(in, (byte)0xA9);
        return in.readIntLE();
    }

    private static String readString(ByteBuf in) {
        expect(in, (byte)0xA1);

        // bytesBefore gives the offset of the 0 terminator, so the array holds the text without
        // it; for example, A1 61 62 00 gives a length of 2.
        byte[] result = new byte[in.bytesBefore((byte)0x0)];
        in.readBytes(result);
        in.skipBytes(1); // skip null (0x0)
        return new String(result, StandardCharsets.UTF_8);
    }

    private static void skipString(ByteBuf in) {
        expect(in, (byte)0xA1);
        // Skips the text and its terminator in one step.
        in.skipBytes(in.bytesBefore((byte)0x0) + 1);
    }
}
