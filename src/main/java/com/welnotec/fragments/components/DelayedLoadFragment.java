package com.welnotec.fragments.components;

/**
 * Represents a fragment which can have a delayed loading.
 * <p/>
 * To load fragment just call {@link #startLoad} method. It is up to {@link DelayedLoadFragment}
 * implementations to do fragment loading procedure.
 */
public interface DelayedLoadFragment {
    /**
     * Starts data load.
     */
    void startLoad();
}
