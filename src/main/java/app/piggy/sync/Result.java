/*
 * Common accessors for a sync result's State and Flag.
 */
package app.piggy.sync;

public interface Result {
    State getState();
    Flag getFlag();
}
