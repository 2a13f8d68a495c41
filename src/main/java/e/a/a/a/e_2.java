/*
 * Holds one int constant, assigned once in the static initializer.
 */
package e.a.a.a;

public final class e_2 {
   public static final int a;

   static {
      a = 2131296765;
   }
}
