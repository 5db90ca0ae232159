package io.left.idatashare.model;

/**
 * Plain data holder with public fields; state starts at 0.
 */
public class UsageStats {
    public String sessionId;
    public long timestamp;
    public String ipAddress;
    public String macAddress;
    public String deviceName;
    public long lastUpdate;
    public long duration;
    public long dataLimit;
    public long dataUsed;
    public int status;
    public int state = 0;
    public long timeLimit;
}
