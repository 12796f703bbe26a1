package unnamed;

import java.util.Map;
import java.util.NoSuchElementException;

/** Stands in for Kotlin's Map.getValue: a missing key throws. */
public final class MapUtils {
   private MapUtils() {
   }

   public static Object get(Object key, Map map) {
      if (!map.containsKey(key)) {
         throw new NoSuchElementException("Key " + key + " is missing in the map.");
      }
      return map.get(key);
   }
}
