/*
 * Base for instance-level fragment violations, null-checking the fragment before it reaches the
 * superclass constructor.
 */
package fragment.strict;

import androidx.fragment.app.Fragment;

public abstract class FragmentInstanceViolation extends FragmentViolation {

    public FragmentInstanceViolation(int type, Fragment fragment, String message) {
        super(requireFragment(fragment), message);
    }
}
