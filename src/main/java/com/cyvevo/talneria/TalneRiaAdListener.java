package com.cyvevo.talneria;

/**
 * Every callback has an empty default, so a subclass overrides only the events it needs.
 */
public abstract class TalneRiaAdListener {
    /**
     * Called when an ad has been fetched successfully.
     * Override to implement your own custom logic
     */
    public void onAdFetchSucceeded() {
    }

    /**
     * Called when an ad request failed. Override the default
     * behavior for this method to implement custom logic.
     * @param code code indicating why the failure occurred.
     */
    public void onAdFetchFailed(TalneRiaErrorCode code) {
    }

    /**
     * Called when an ad goes full screen.
     * Override to implement your own custom logic
     */
    public void onAdFullScreen() {
    }

    /**
     * Called when an ad is closed.
     * Override to implement your own custom logic
     */
    public void onAdClosed() {
    }

    /**
     * Called when the user has clicked on an ad. Override to implement your
     * own custom logic
     */
    public void onAdClicked() {
    }
}
