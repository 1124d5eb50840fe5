/*
 * Builds a fragment violation whose message depends on an int type. Type 1 reports adding a
 * fragment to a container that is not a FragmentContainerView; any other type reports using the
 * fragment tag with that container. The second constructor takes a ready-made message.
 */
package fragment.strict;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentTagViolation extends FragmentViolation {

    public FragmentTagViolation(Fragment fragment, ViewGroup container, int type) {
        super(fragment, message(fragment, container, type));
    }

    public FragmentTagViolation(Fragment fragment, String message) {
        super(fragment, message);
    }

    /**
     * The message is built in a static helper so it can be computed before super() runs.
     */
    private static String message(Fragment fragment, ViewGroup container, int type) {

        String message;
        if (type != 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("Attempting to use <fragment> tag to add fragment ");
            sb.append(fragment);
            sb.append(" to container ");
            sb.append(container);
            message = sb.toString();
        } else {
            // Only this branch checks the container. The other branch appends container as-is, so
            // a null prints as "null".
            Intrinsics.checkNotNullParameter(container, "container");
            StringBuilder sb = new StringBuilder();
            sb.append("Attempting to add fragment ");
            sb.append(fragment);
            sb.append(" to container ");
            sb.append(container);
            sb.append(" which is not a FragmentContainerView");
            message = sb.toString();
        }

        return message;
    }
}
