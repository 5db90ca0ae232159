/*
 * Per-owner session quota. remainingSeconds subtracts whole seconds elapsed since startedAt from
 * timeLimit: a limit of 600 with 90 500 ms elapsed gives 510, and the result goes negative once
 * the time has passed.
 */
package io.left.idatashare.model;

public final class SessionLimit {
    public String ownerId;
    public String label;
    public long dataLimit;
    public long dataUsed;
    public long startTime;
    public int timeLimit;
    public long baseData;
    public long endTime;
    public long startedAt;

    public int remainingSeconds() {
        long seconds = (System.currentTimeMillis() - startedAt) / 1000L;
        return timeLimit - (int) seconds;
    }
}
