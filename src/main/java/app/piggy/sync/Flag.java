/*
 * Immutable holder for a single enabled flag.
 */
package app.piggy.sync;

public class Flag {
    public final boolean enabled;
    public Flag(boolean enabled) {
        this.enabled = enabled;
    }
}
