package io.fabric.sdk.android;

/**
 * Stand-in (stubs/) for Fabric's Kit: a component handed to Fabric.with.
 */
public abstract class Kit {
}
