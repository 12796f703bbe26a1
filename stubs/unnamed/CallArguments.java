package unnamed;

import java.util.Map;

/**
 * Stands in for the Flutter embedding's method call: a method name and its decoded arguments.
 */
public final class CallArguments {
   public final String method;
   public final Object arguments;

   public CallArguments(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
   }

   /** One named argument; arguments that are not a map cannot be looked up by name. */
   public Object argument(String key) {
      // Flutter's MethodCall also looks keys up in a JSONObject and throws ClassCastException for
      // other types; here any non-map fails the cast.
      return this.arguments == null ? null : ((Map) this.arguments).get(key);
   }
}
