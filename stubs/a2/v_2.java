/*
 * Stand-in for the crash-reporting SDK's report type under its shrunk name, which the served SDK
 * does not carry, with its file entry.
 */
package a2;

public class v_2 {
   public static class c_2 {
      /**
       * A file entry: its contents and its name.
       */
      public static final class b_2 {
         public final byte[] b;
         public final String c;

         b_2(byte[] b, String c) {
            this.b = b;
            this.c = c;
         }

         public static a_2 a() {
            return new a_2();
         }

         public static final class a_2 {
            private byte[] b;
            private String c;

            public a_2 b(byte[] contents) {
               this.b = contents;
               return this;
            }

            public a_2 c(String name) {
               this.c = name;
               return this;
            }

            public b_2 a() {
               return new b_2(b, c);
            }
         }
      }
   }
}
