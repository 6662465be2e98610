package net.youmi.android.appoffers;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Youmi points service: it keeps the balance in memory. The balance is 0 (the
 * user has earned and bought nothing); only a test's own call to setPoints changes it.
 */
public final class YoumiPointsManager {
    private static int points;

    private YoumiPointsManager() {
    }

    public static int queryPoints(Context context) {
        return points;
    }

    /**
     * Takes the amount off when the balance covers it; otherwise refuses and leaves the balance.
     */
    public static boolean spendPoints(Context context, int amount) {
        if (amount < 0 || amount > points) {
            Log.i("YoumiPointsManager", "spendPoints " + amount + " refused, balance " + points);
            return false;
        }
        points -= amount;
        return true;
    }

    public static void setPoints(int balance) {
        points = balance;
    }
}
