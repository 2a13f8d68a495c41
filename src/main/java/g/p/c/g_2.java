/*
 * Null checks and null-tolerant equality whose exceptions have their stack traces trimmed so they
 * begin below this class. b throws IllegalStateException, and c (through g) throws
 * IllegalArgumentException, on a null value; f throws a g.a. Every throwing path passes the
 * exception through d, which calls e with this class's name to cut its frames.
 */
package g.p.c;

import java.util.Arrays;
import java.util.List;

public class g_2 {
   private g_2() {
   }

   /**
    * Two nulls are equal; a null first with a non-null second gives false; otherwise
    * first.equals(second) decides.
    */
   public static boolean a(Object first, Object second) {
      boolean result;
      if (first == null) {
         if (second == null) {
            result = true;
            return result;
         }
      } else if (first.equals(second)) {
         result = true;
         return result;
      }

      result = false;
      return result;
   }

   public static void b(Object value, String expression) {
      if (value == null) {
         IllegalStateException exception = new IllegalStateException(expression + " must not be null");
         d(exception);
         throw exception;
      }
   }

   public static void c(Object value, String parameterName) {
      if (value == null) {
         g(parameterName);
      }

   }

   private static <T extends Throwable> T d(T throwable) {
      // Passing this class's name cuts every frame from d, b, c, f and g, leaving the caller's
      // frame at the top.
      e(throwable, g_2.class.getName());
      return throwable;
   }

   // Drops all stack frames up to and including the last frame of the given class
   static <T extends Throwable> T e(T throwable, String className) {
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      int length = stackTrace.length;
      // Stays -1 when the class never appears, so subList(0, length) keeps the whole trace.
      int lastIndex = -1;

      // Records the last match rather than the first. Example: frames [X, g_2, g_2, Y] give
      // lastIndex 2, so only [Y] remains.
      for(int index = 0; index < length; ++index) {
         if (className.equals(stackTrace[index].getClassName())) {
            lastIndex = index;
         }
      }

      List frames = Arrays.asList(stackTrace);
      List remaining = frames.subList(lastIndex + 1, length);
      throwable.setStackTrace((StackTraceElement[])remaining.toArray(new StackTraceElement[remaining.size()]));
      return throwable;
   }

   public static void f() {
      g.a exception = new g.a();
      d(exception);
      throw exception;
   }

   private static void g(String parameterName) {
      // Reads the frame at fixed depth 3 of the current thread's stack, and the message reports
      // that frame's class and method names.
      StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
      String className = caller.getClassName();
      String methodName = caller.getMethodName();
      IllegalArgumentException exception = new IllegalArgumentException("Parameter specified as non-null is null: method " + className + "." + methodName + ", parameter " + parameterName);
      d(exception);
      throw exception;
   }
}
