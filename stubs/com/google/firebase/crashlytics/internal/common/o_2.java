/*
 * Stand-in for a type of the crash-reporting SDK, which is not served: a report with its session
 * id.
 */
package com.google.firebase.crashlytics.internal.common;

public abstract class o_2 {
   public abstract a2.v_2 b();

   public abstract String c();
}
