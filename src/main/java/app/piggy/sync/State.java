package app.piggy.sync;

/**
 * State carried by a sync Result.
 */
public class State {
}
