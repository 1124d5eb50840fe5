/*
 * Holds one boolean that is fixed at construction and never changes.
 */
package app.band.sync;

public final class FlagHolder {
    public final boolean enabled;
    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
