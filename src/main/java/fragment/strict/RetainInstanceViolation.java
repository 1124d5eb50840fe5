package fragment.strict;

import androidx.fragment.app.Fragment;

public final class RetainInstanceViolation extends FragmentInstanceViolation {

    public RetainInstanceViolation(Fragment parent, int type) {
        super(0, parent, message(parent, type));
    }

    private static String message(Fragment parent, int type) {

        // Type 1 means setting retain instance; any other value means getting it.
        return type != 1 ? "Attempting to get retain instance for fragment " + parent : "Attempting to set retain instance for fragment " + parent;
    }
}
