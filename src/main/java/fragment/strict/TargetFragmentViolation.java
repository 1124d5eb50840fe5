/*
 * Violation for target access on a fragment: type 1 reports getting the target fragment and any
 * other type the target request code, passed upward with type 1.
 */
package fragment.strict;

import androidx.fragment.app.Fragment;

public final class TargetFragmentViolation extends FragmentInstanceViolation {

    public TargetFragmentViolation(Fragment fragment, int type) {
        super(1, fragment, message(fragment, type));
    }

    private static String message(Fragment fragment, int type) {

        return type != 1 ? "Attempting to get target request code from fragment " + fragment : "Attempting to get target fragment from fragment " + fragment;
    }
}
