/*
 * Stand-in for a type of the crash-reporting SDK under its shrunk name, which the served SDK does
 * not carry: the source of the id that a_2 stores.
 */
package com.google.firebase.crashlytics.internal.common;

public interface v_2 {
   String g();
}
