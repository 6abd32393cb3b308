/*
 * Holds one int constant that the static initializer assigns exactly once.
 */
package androidx.savedstate;

public final class b_2 {
   public static final int a;

   static {
      a = 2131296456;
   }
}
