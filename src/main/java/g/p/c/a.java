/*
 * Abstract base that stores a receiver and builds its g.r.a form on first use of a(), which calls
 * the subclass's b() and caches the result. The no-argument constructor uses the shared sentinel m
 * as its receiver.
 */
package g.p.c;

import java.io.Serializable;

public abstract class a implements g.r.a, Serializable {
   public static final Object m;
   /**
    * Transient, so it is not serialized; after deserialization it is null and a() rebuilds it.
    */
   private transient g.r.a k;
   protected final Object l_2;

   public a() {
      this(m);
   }

   // Computes the reflected object once and caches it
   public g.r.a a() {
      g.r.a reflected = this.k;
      if (reflected == null) {
         reflected = this.b();
         this.k = reflected;
      }

      return reflected;
   }

   public Object c() {
      return this.l_2;
   }

   protected a(Object receiver) {
      this.l_2 = receiver;
   }

   protected abstract g.r.a b();

   static {
      m = a_2.k;
   }

   private static class a_2 implements Serializable {
      private static final a_2 k = new a_2();
   }
}
