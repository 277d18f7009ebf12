// Stand-in for GCM's TaskParams (play-services-gcm is not served here): the tag of the task run.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
