/*
 * Violation for retain-instance access on a fragment: type 1 yields the set message and any other
 * type the get message, passed upward with type 0.
 */
package fragment.strict;

import androidx.fragment.app.Fragment;

public final class RetainInstanceViolation extends FragmentInstanceViolation {

    public RetainInstanceViolation(Fragment fragment, int type) {
        super(0, fragment, message(fragment, type));
    }

    private static String message(Fragment fragment, int type) {

        return type != 1 ? "Attempting to get retain instance for fragment " + fragment : "Attempting to set retain instance for fragment " + fragment;
    }
}
