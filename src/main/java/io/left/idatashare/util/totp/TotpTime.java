package io.left.idatashare.util.totp;

/**
 * Time base of the TOTP counter (RFC 6238): the counter is the number of whole steps since
 * startTime. One step is the half-hour slot in which the hotspot keeps its name, so the sharer and
 * the consumer compute the same code anywhere inside that slot.
 */
public final class TotpTime {

    /**
     * T0, in seconds since the epoch.
     */
    public long startTime = 0L;

    /**
     * X, the step in seconds: 30 minutes, the same slot the hotspot name is built from.
     */
    public long step = 30L * 60L;

    /**
     * The time, in seconds since the epoch, must not be negative.
     */
    public static void checkTime(long timeSeconds) {
        if (timeSeconds < 0L) {
            throw new IllegalArgumentException("Negative time: " + timeSeconds);
        }
    }
}
