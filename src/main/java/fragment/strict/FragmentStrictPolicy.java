/*
 * Provides one shared policy instance holding an empty set and an empty insertion-ordered map,
 * both set at construction.
 */
package fragment.strict;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.collections.EmptySet;

public final class FragmentStrictPolicy {

    public static final FragmentStrictPolicy INSTANCE = new FragmentStrictPolicy();
    public final Set emptySet;
    public final LinkedHashMap policyMap;

    public FragmentStrictPolicy() {
        this.emptySet = EmptySet.INSTANCE;
        this.policyMap = new LinkedHashMap<>();
    }
}
