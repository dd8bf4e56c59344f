// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

/** The host's package and the API level agreed on. */
public final class HandshakeInfo {
    private final String hostPackageName;
    private final int hostCarAppApiLevel;

    public HandshakeInfo(String hostPackageName, int hostCarAppApiLevel) {
        this.hostPackageName = hostPackageName;
        this.hostCarAppApiLevel = hostCarAppApiLevel;
    }

    public String getHostPackageName() {
        return hostPackageName;
    }

    public int getHostCarAppApiLevel() {
        return hostCarAppApiLevel;
    }
}
