/*
 * Immutable holder of six strings and one j2.b_2. The static factory passes a, b and g through,
 * takes c from provider.g(), and fills d, e and f from the running app's own package entry.
 */
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class a_2 {
   public final String a;
   public final String b;
   public final String c;
   public final String d;
   public final String e;
   public final String f;
   public final j2.b_2 g;

   public a_2(String a, String b, String c, String d, String e, String f, j2.b_2 g) {
      this.a = a;
      this.b = b;
      this.c = c;
      this.d = d;
      this.e = e;
      this.f = f;
      this.g = g;
   }

   /**
    * Looks up the app's own PackageInfo with no flags, so NameNotFoundException reaches the caller
    * if that lookup fails. versionCode becomes decimal text, e.g. 42 gives "42", and a null
    * versionName becomes "0.0".
    */
   public static a_2 a(Context context, v_2 provider, String a, String b, j2.b_2 g) throws PackageManager.NameNotFoundException {
      String packageName = context.getPackageName();
      String c = provider.g();
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      String versionCode = Integer.toString(packageInfo.versionCode);
      String versionName = packageInfo.versionName;
      if (versionName == null) {
         versionName = "0.0";
      }

      return new a_2(a, b, c, packageName, versionCode, versionName, g);
   }
}
