/*
 * Stand-in for a type of the crash-reporting SDK, which is not served: a file payload.
 */
package com.google.firebase.crashlytics.internal.common;

import java.io.InputStream;

public interface z_2 {
   InputStream a();

   String b();

   a2.v_2.c_2.b_2 c();
}
