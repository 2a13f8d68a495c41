/*
 * Gives references value semantics, with equals, hashCode and toString built from the owner e(),
 * the name d(), the signature f() and the receiver c().
 */
package g.p.c;

public abstract class k extends a implements g.r.e_2 {
   public boolean equals(Object other) {
      boolean result;
      if (other == this) {
         result = true;
      } else {
         if (other instanceof k) {
            k reference = (k)other;
            // Two k objects match only when owner, name and signature are equal and the receivers
            // are equal or both null. hashCode leaves out the receiver, so equal objects still get
            // equal hashes.
            if (this.e().equals(reference.e()) && this.d().equals(reference.d()) && this.f().equals(reference.f()) && g_2.a(this.c(), reference.c())) {
               result = true;
               return result;
            }

            result = false;
            return result;
         }

         // Any other g.r.e_2 decides equality itself, compared against this reference's reflected
         // form from a().
         if (other instanceof g.r.e_2) {
            result = other.equals(this.a());
            return result;
         }

         result = false;
      }

      return result;
   }

   public int hashCode() {
      return (this.e().hashCode() * 31 + this.d().hashCode()) * 31 + this.f().hashCode();
   }

   public String toString() {
      g.r.a reflected = this.a();
      String text;
      // When a() returns this object itself there is no separate reflected form, so a fixed
      // fallback text naming the property is used.
      if (reflected != this) {
         text = reflected.toString();
      } else {
         text = "property " + this.d() + " (Kotlin reflection is not available)";
      }

      return text;
   }
}
