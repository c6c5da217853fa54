package com.welnotec.utils;

public class SleepyRunnable implements Runnable {
    private long timeMillis;

    public SleepyRunnable(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            // Intentionally blank
        }
    }
}
