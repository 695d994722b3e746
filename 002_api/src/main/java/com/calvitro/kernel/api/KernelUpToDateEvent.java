package com.calvitro.kernel.api;

/**
 * Event that is published to the frontend cluster if the kernel application is aware of the database schema matching the expected schema for the applications configured data
 * model. This event has the newly registered kernel registry as source.
 *
 */
public class KernelUpToDateEvent extends KernelLifecycleEvent implements AppVersionAware {

    private static final long serialVersionUID = -6174415978776832657L;

    private final AppVersion appVersion;

    public KernelUpToDateEvent(final Object source, final AppVersion appVersion) {
        super(source);
        // The version is stored as given, and null is not rejected. It is exposed through
        // AppVersionAware alongside this up-to-date notice.
        this.appVersion = appVersion;
    }

    @Override
    public AppVersion getAppVersion() {
        return appVersion;
    }
}
