/*
 * Immutable pair of a report and a session id with value semantics. equals accepts any o_2 and
 * compares its b() and c() results, not only other instances of this class.
 */
package com.google.firebase.crashlytics.internal.common;

final class b_2 extends o_2 {
   private final a2.v_2 a;
   private final String b;

   /**
    * Both arguments are required. The report is checked first, so if both are null the exception
    * names the report.
    */
   b_2(a2.v_2 report, String sessionId) {
      if (report != null) {
         this.a = report;
         if (sessionId != null) {
            this.b = sessionId;
         } else {
            throw new NullPointerException("Null sessionId");
         }
      } else {
         throw new NullPointerException("Null report");
      }
   }

   @Override
   public a2.v_2 b() {
      return this.a;
   }

   @Override
   public String c() {
      return this.b;
   }

   @Override
   public boolean equals(Object other) {
      boolean result = true;
      if (other != this) {
         if (other instanceof o_2) {
            o_2 that = (o_2)other;
            if (!this.a.equals(that.b()) || !this.b.equals(that.c())) {
               result = false;
            }

            return result;
         }

         result = false;
      }

      return result;
   }

   @Override
   public int hashCode() {
      // Keeps the equals contract: the report hash is XORed with 1000003, multiplied by 1000003,
      // then XORed with the session id hash, so equal pairs give equal hashes.
      return (this.a.hashCode() ^ 1000003) * 1000003 ^ this.b.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("CrashlyticsReportWithSessionId{report=");
      builder.append(this.a);
      builder.append(", sessionId=");
      builder.append(this.b);
      builder.append("}");
      return builder.toString();
   }
}
