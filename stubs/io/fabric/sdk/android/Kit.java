package io.fabric.sdk.android;

/**
 * Stand-in for the crash reporting framework's kit, which no registry here serves.
 */
public abstract class Kit {
}
