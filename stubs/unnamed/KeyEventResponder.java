package unnamed;

/**
 * Stands in for the Flutter embedding's key-event response callback: told whether the framework
 * handled a key event.
 */
public interface KeyEventResponder {
   void onResponse(boolean handled);
}
