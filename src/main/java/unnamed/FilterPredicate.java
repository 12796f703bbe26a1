/*
 * Predicate chosen by kind: 0 keeps preference entries whose key starts with task_ and whose value
 * is a String, and any other kind keeps Files that are folders.
 */
package unnamed;

import java.io.File;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Kind 0 keeps the task records among preference entries; kind 1 keeps the folders among files.
 */
public final class FilterPredicate implements Predicate {
   public final int kind;

   public FilterPredicate(int kind) {
      this.kind = kind;
   }

   @Override
   public final boolean test(Object item) {
      switch (this.kind) {
         case 0: {
            Map.Entry entry = (Map.Entry) item;
            // Example: task_1 mapped to a String is kept, while task_1 mapped to an Integer, or
            // any key without the task_ prefix, is dropped.
            return ((String) entry.getKey()).startsWith("task_") && entry.getValue() instanceof String;
         }
         // Every kind other than 0 takes the folder test, so its items must be Files.
         default:
            return ((File) item).isDirectory();
      }
   }
}
