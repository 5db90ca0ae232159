/*
 * App event that also records the name of an activity.
 */
package io.left.idatashare.app.model;

public class ActivityEvent extends AppEvent {
    public String activityName;
}
