/*
 * Contract for a showable, dismissible element that exposes its controller.
 */
package unnamed;

public interface Dismissible {
   boolean isShowing();

   void show();

   void dismiss();

   Controller getController();
}
