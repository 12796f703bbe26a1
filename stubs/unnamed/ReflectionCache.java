package unnamed;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** Stands in for kotlinx.coroutines' cached reflective lookup of setRemoveOnCancelPolicy. */
public final class ReflectionCache {
   public static final Method removeOnCancelPolicy = find();

   private ReflectionCache() {
   }

   private static Method find() {
      // Only NoSuchMethodException gives null; kotlinx.coroutines catches any Throwable.
      try {
         return ScheduledThreadPoolExecutor.class.getMethod("setRemoveOnCancelPolicy", boolean.class);
      } catch (NoSuchMethodException e) {
         return null;
      }
   }
}
