// Small replacement of the outside library androidx.car.app (not served by the registries),
// written for this project from its callers: only the members the app calls.
package androidx.car.app;

/** A failed call's reason; type 4 is an incompatible host. */
public final class FailureResponse {
    private final int errorType;
    private final String stackTrace;

    public FailureResponse(int errorType, String stackTrace) {
        this.errorType = errorType;
        this.stackTrace = stackTrace;
    }

    public int getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "FailureResponse(" + errorType + ", " + stackTrace + ")";
    }
}
