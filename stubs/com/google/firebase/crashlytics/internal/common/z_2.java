/*
 * Stand-in for a type of the crash-reporting SDK under its shrunk name, which the served SDK does
 * not carry: a file payload.
 */
package com.google.firebase.crashlytics.internal.common;

import java.io.InputStream;

public interface z_2 {
   InputStream a();

   String b();

   a2.v_2.c_2.b_2 c();
}
