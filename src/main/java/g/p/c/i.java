/*
 * Reference base whose b() passes itself to l.b and returns itself as its own reflected form.
 */
package g.p.c;

public abstract class i extends k implements g.r.d_2 {
   protected g.r.a b() {
      l.b(this);
      return this;
   }
}
