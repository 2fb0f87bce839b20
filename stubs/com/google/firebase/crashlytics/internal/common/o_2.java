/*
 * Stand-in for a type of the crash-reporting SDK under its shrunk name, which the served SDK does
 * not carry: a report with its session id.
 */
package com.google.firebase.crashlytics.internal.common;

public abstract class o_2 {
   public abstract a2.v_2 b();

   public abstract String c();
}
