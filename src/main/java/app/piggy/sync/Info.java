package app.piggy.sync;

/**
 * Information carried by a sync Response.
 */
public class Info {
}
