/*
 * Static facade that forwards class lookup, reference registration and lambda rendering to one
 * factory, chosen once in the static initializer.
 */
package g.p.c;

public class l {
   private static final m a;
   private static final g.r.b_2[] b;

   public static g.r.b_2 a(Class javaClass) {
      return a.a(javaClass);
   }

   public static g.r.d_2 b(i reference) {
      a.b(reference);
      return reference;
   }

   public static String c(h lambda) {
      return a.d(lambda);
   }

   static {
      Object factory = null;

      // Uses the full reflection factory when available, the basic one otherwise
      try {
         // Any of the four caught failures leaves factory null, so the basic m is used instead.
         // Other exceptions are not caught here and escape class initialization.
         factory = (m)Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
      } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
         ;
      }

      if (factory == null) {
         factory = new m();
      }

      a = (m)factory;
      // Always an empty array.
      b = new g.r.b_2[0];
   }
}
