/*
 * Exposes one static char-array helper that delegates to the inherited e_2.a.
 */
package g.o;

public final class a extends e_2 {
   public static char a(char[] array) {
      return e_2.a(array);
   }
}
