package fragment.strict;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import util.TimeUtils;

public final class FragmentTagViolation extends FragmentViolation {

    /**
     * The message depends on type. Type 1 means a container that is not a FragmentContainerView;
     * any other value means <fragment> tag use.
     */
    public FragmentTagViolation(Fragment parent, ViewGroup viewGroup, int type) {
        super(parent, message(parent, viewGroup, type));
    }

    /**
     * Uses a ready-made message without building one.
     */
    public FragmentTagViolation(Fragment parent, String message) {
        super(parent, message);
    }

    private static String message(Fragment parent, ViewGroup viewGroup, int type) {

        String str;
        if (type != 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("Attempting to use <fragment> tag to add fragment ");
            sb.append(parent);
            sb.append(" to container ");
            sb.append(viewGroup);
            str = sb.toString();
        } else {
            // Only this branch checks the container. The other branch appends viewGroup as-is, so
            // a null prints as "null".
            TimeUtils.checkNotNullParameter(viewGroup, "container");
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Attempting to add fragment ");
            sb2.append(parent);
            sb2.append(" to container ");
            sb2.append(viewGroup);
            sb2.append(" which is not a FragmentContainerView");
            str = sb2.toString();
        }

        return str;
    }
}
