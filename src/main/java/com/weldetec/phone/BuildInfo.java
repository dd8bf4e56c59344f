/*
 * Holds the compile-time TEST flag, which is a constant false here.
 */
package com.weldetec.phone;

/** Compile-time flags. Set {@link #TEST} to true only for test builds; leave it
 *  false for any build handed to a real user. */
public final class BuildInfo {
    public static final boolean TEST = false;

    private BuildInfo() {}
}
