/*
 * Runnable that, for kind 7, calls cancel on the CancellationSignal given as target; any other
 * kind returns without effect.
 */
package unnamed;

import android.os.CancellationSignal;

/**
 * Kind 7 cancels the signal it was given.
 */
public final class CancelTask implements Runnable {
   public final int kind;
   public final Object target;

   public CancelTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      // For kind 7, target must be a CancellationSignal, or the cast throws ClassCastException.
      switch (this.kind) {
         case 7:
            ((CancellationSignal) this.target).cancel();
            return;
      }
   }
}
