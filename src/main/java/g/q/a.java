/*
 * One static two-int helper that delegates to the inherited d_2.a.
 */
package g.q;

public final class a extends d_2 {
   public static int a(int first, int second) {
      return d_2.a(first, second);
   }
}
