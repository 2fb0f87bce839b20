/*
 * Wraps a byte payload with two strings and hands out the raw bytes as a stream and a
 * gzip-compressed copy inside a built value. A null or empty payload gives null from both.
 */
package com.google.firebase.crashlytics.internal.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

class e_2 implements z_2 {
   private final String b;
   private final String c;
   private final byte[] a;

   e_2(String b, String c, byte[] a) {
      this.b = b;
      this.c = c;
      this.a = a;
   }

   // Gzip-compresses the payload; null when it is empty or compression fails
   private byte[] d() {
      if (this.e()) {
         return null;
      } else {
         try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(this.a);
            // finish() writes the gzip trailer into the buffer before it is read. Without it the
            // returned bytes would be an incomplete stream, because the streams close only after
            // the return value is taken.
            gzip.finish();
            return bytes.toByteArray();
         } catch (IOException ex) {
            return null;
         }
      }
   }

   private boolean e() {
      return this.a == null || this.a.length == 0;
   }

   @Override
   public InputStream a() {
      // Makes a new stream over the same array on each call, so every reader starts at offset
      // zero.
      return this.e() ? null : new ByteArrayInputStream(this.a);
   }

   @Override
   public String b() {
      return this.c;
   }

   @Override
   public a2.v_2.c_2.b_2 c() {
      byte[] compressed;
      // Compresses again on every call. The compressed bytes and the first constructor string feed
      // the builder.
      return (compressed = this.d()) == null ? null : a2.v_2.c_2.b_2.a().b(compressed).c(this.b).a();
   }
}
