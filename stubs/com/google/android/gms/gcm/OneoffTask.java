// Stand-in for GCM's OneoffTask (play-services-gcm is not served here): a task for
// GcmNetworkManager to run once, when its execution window opens (its start: the device may
// run it anywhere inside the window).
package com.google.android.gms.gcm;

public class OneoffTask {

    final Class<? extends GcmTaskService> service;
    final long windowStartSeconds;
    final String tag;
    final boolean updateCurrent;

    private OneoffTask(Builder b) {
        service = b.service;
        windowStartSeconds = b.windowStart;
        tag = b.tag;
        updateCurrent = b.updateCurrent;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private long windowStart;
        private String tag;
        private boolean updateCurrent;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStart = windowStartSeconds;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        // Nothing here outlives the process, so there is nothing to persist.
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
