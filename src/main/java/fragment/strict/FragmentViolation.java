/*
 * Unchecked exception base for fragment policy violations, carrying the offending fragment
 * alongside its message; a null fragment fails the parameter check.
 */
package fragment.strict;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public abstract class FragmentViolation extends RuntimeException {

    public final Fragment fragment;

    public FragmentViolation(Fragment fragment, String message) {
        super(message);
        this.fragment = requireFragment(fragment);
    }

    // Null check usable inside constructor argument lists before super()
    static Fragment requireFragment(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        return fragment;
    }
}
