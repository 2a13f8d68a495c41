/*
 * Concrete reference holding an owner, a name and a signature, returned by e(), d() and f(). k
 * builds equality, hashing and text from these three.
 */
package g.p.c;

public class j extends i {
   private final g.r.c_2 n;
   private final String o;
   private final String p;

   public j(g.r.c_2 owner, String name, String signature) {
      this.n = owner;
      this.o = name;
      this.p = signature;
   }

   public String d() {
      return this.o;
   }

   public g.r.c_2 e() {
      return this.n;
   }

   public String f() {
      return this.p;
   }
}
