// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

/** What a car app reports of its library. */
public final class AppInfo {
    private final int latestCarAppApiLevel;
    private final String libraryDisplayVersion;

    public AppInfo(int latestCarAppApiLevel, String libraryDisplayVersion) {
        this.latestCarAppApiLevel = latestCarAppApiLevel;
        this.libraryDisplayVersion = libraryDisplayVersion;
    }

    public int getLatestCarAppApiLevel() {
        return latestCarAppApiLevel;
    }

    public String getLibraryDisplayVersion() {
        return libraryDisplayVersion;
    }
}
