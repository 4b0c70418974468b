/*
 * Fixed-point maths on 16.16 ints. Sine comes from a 91-entry quarter-wave table folded by
 * quadrant, and cosine is sine shifted by 90 degrees. multiply widens to long before shifting
 * back, sqrt works bit by bit on a shifted long, and atan2 folds the point into the first octant,
 * applies a polynomial, then unfolds by octant and sign.
 */
package unnamed;

/**
 * 16.16 fixed point (1.0 = 65536). Angles for sin and cos are whole degrees, any int; atan2
 * returns radians in 16.16.
 */
final class Trig {

    /** Sine of 0..90 degrees in 16.16. */
    private static final int[] SINE = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // Rounded to the nearest step: sin 90 gives exactly 65536 and sin 30 gives 32768.
            SINE[i] = (int) (Math.sin(Math.toRadians(i)) * 65536 + 0.5);
        }
    }

    static int sin(int deg) {
        // Java's % keeps the sign, so -30 % 360 is -30, which the next step moves to 330.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SINE[deg];
        } else if (deg <= 180) {
            // The table is mirrored: 150 degrees reads SINE[30], 210 reads -SINE[30] and 330 reads
            // -SINE[30].
            return SINE[180 - deg];
        } else if (deg <= 270) {
            return -SINE[deg - 180];
        }
        return -SINE[360 - deg];
    }

    static int cos(int deg) {
        // Reducing first keeps deg + 90 from overflowing near Integer.MAX_VALUE; sin folds
        // whatever is left.
        return sin(deg % 360 + 90);
    }

    static int toFixed(int n) {
        return n << 16;
    }

    static int toInt(int f) {
        return f >> 16;
    }

    static int multiply(int a, int b) {
        // The 64-bit product of two int values cannot overflow, and the shift drops the extra 16
        // fraction bits.
        return (int) (((long) a * b) >> 16);
    }

    /** Square root of a 16.16 value, in 16.16: the integer root of f << 16, digit by digit. */
    static long sqrt(long f) {
        // Shifting by 16 makes the integer root come out in 16.16: for f = 4.0 (262144), n = 2^34
        // and the root is 131072, which is 2.0.
        long n = f << 16;
        long root = 0;
        // bit starts at the highest power of four a long holds and drops to the first one not
        // above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Angle of (x, y) in 16.16 radians, -pi..pi. The first octant uses
     * atan(z) = z * (pi/4 + 0.273 * (1 - z)), within 0.004 rad.
     */
    static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        long ax = x < 0 ? -(long) x : x;
        long ay = y < 0 ? -(long) y : y;
        // The smaller component over the larger, in 16.16, so z is in 0..65536 and the formula
        // stays in its first-octant range.
        int z = (int) ((Math.min(ax, ay) << 16) / Math.max(ax, ay));
        // 51472 is pi/4 and 17891 is 0.273 in 16.16, so z = 65536 (45 degrees) gives 51472.
        int a = multiply(z, 51472 + multiply(17891, 65536 - z));
        if (ay > ax) {
            // 102944 is pi/2: above the diagonal the angle is pi/2 minus the folded one.
            a = 102944 - a;
        }
        if (x < 0) {
            // 205887 is pi, mirroring the angle into the left half-plane; the sign of y then picks
            // the lower half.
            a = 205887 - a;
        }
        return y < 0 ? -a : a;
    }
}
