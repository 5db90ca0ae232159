package io.left.idatashare.app.model;

public class AppEvent {
    public String packageName;
    public String name;
    public long startTime;
    public long endTime;
    public long duration;
    /**
     * Starts at -1 until whoever builds the event assigns a code.
     */
    public int code = -1;
    public long dataLimit;
    public long dataUsed;
}
