package fragment.strict;

import androidx.fragment.app.Fragment;

public final class TargetFragmentViolation extends FragmentInstanceViolation {

    public TargetFragmentViolation(Fragment parent, int type) {
        super(1, parent, message(parent, type));
    }

    private static String message(Fragment parent, int type) {

        // Type 1 means reading the target fragment; any other value means reading the request
        // code.
        return type != 1 ? "Attempting to get target request code from fragment " + parent : "Attempting to get target fragment from fragment " + parent;
    }
}
