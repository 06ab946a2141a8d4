package bot.colla.donation.net;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.class_2540;

/**
 * The donation amounts the game server accepts; none until the server's packet arrives.
 */
public class StatusPacket {
    /**
     * Replaced whole, never changed in place; while empty, canAccept refuses every amount.
     */
    private static volatile int[] acceptedDonations = new int[0];

    public static void read(class_2540 buf) {
        int[] amounts = new int[buf.method_10816()];
        for (int i = 0; i < amounts.length; i++) {
            amounts[i] = buf.method_10816();
        }
        acceptedDonations = amounts;
    }

    public static boolean canAccept(int amount) {
        return Arrays.stream(acceptedDonations).anyMatch(accepted -> accepted == amount);
    }

    /**
     * The accepted amount nearest the given one, or -1 when none is accepted.
     */
    public static int findNearestAmount(int amount) {
        int nearest = -1;
        for (int accepted : acceptedDonations) {
            // Strict <, so a tie keeps the earlier entry: with 100, 500 and an amount of 300, 100
            // is returned.
            if (nearest == -1 || Math.abs(accepted - amount) < Math.abs(nearest - amount)) {
                nearest = accepted;
            }
        }
        return nearest;
    }

    public static String getAcceptedDonationsString() {
        return Arrays.stream(acceptedDonations).mapToObj(String::valueOf).collect(Collectors.joining(", "));
    }
}
