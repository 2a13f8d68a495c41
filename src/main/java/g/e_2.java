/*
 * Static helpers that pass an initializer, with or without an h mode, on to f_2 and return the c_2
 * it builds.
 */
package g;

public final class e_2 extends g_2 {
   public static <T> c_2<T> a(h mode, g.p.b.a<? extends T> initializer) {
      return f_2.a(mode, initializer);
   }

   public static <T> c_2<T> b(g.p.b.a<? extends T> initializer) {
      return f_2.b(initializer);
   }
}
