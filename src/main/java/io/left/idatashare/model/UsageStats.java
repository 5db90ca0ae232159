/*
 * Plain holder of per-device usage figures, address and account identity; every field is public
 * and unchecked, and state starts at 0.
 */
package io.left.idatashare.model;

public class UsageStats {
    public String deviceId;
    public long remainingData;
    public String ipAddress;
    public String userName;
    public String userAccountId;
    public long totalData;
    public long dataLimit;
    public long currentTime;
    public long dataUsed;
    public int sessionTime;
    public int state = 0;
    public long unsentUsedData;
}
