/*
 * Holds a single int constant, set once in the static initializer.
 */
package androidx.lifecycle.m0;

public final class e_2 {
   public static final int a;

   static {
      a = 2131296457;
   }
}
