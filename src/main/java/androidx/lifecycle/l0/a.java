/*
 * Holds one int constant, assigned once in its static initializer.
 */
package androidx.lifecycle.l0;

public final class a {
   public static final int a;

   static {
      a = 2131296454;
   }
}
