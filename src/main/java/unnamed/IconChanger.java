/*
 * Maps each icon name to a launcher alias of this package. setLauncherIcon enables exactly the
 * alias whose key matches and disables all others, and ChannelsTest reads aliases directly to
 * check the component states.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Switches the launcher icon between the manifest's two activity aliases, one per icon name.
 */
public final class IconChanger {
   public final Activity activity;
   /**
    * LinkedHashMap keeps bilibili before bilisail, so the aliases are switched in that order.
    */
   public final Map<String, ComponentName> aliases = new LinkedHashMap<>();

   public IconChanger(Activity activity) {
      this.activity = activity;
      this.aliases.put("bilibili", new ComponentName(activity, activity.getPackageName() + ".LauncherAlternate"));
      this.aliases.put("bilisail", new ComponentName(activity, activity.getPackageName() + ".LauncherDefault"));
   }

   /**
    * Enables the alias of the given icon and disables the others, without killing the app.
    */
   public void setLauncherIcon(String icon) {
      PackageManager packageManager = this.activity.getPackageManager();
      for (Map.Entry<String, ComponentName> alias : this.aliases.entrySet()) {
         // A name that matches no key disables every alias, so callers must pass a known name.
         int state = alias.getKey().equals(icon) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
         // DONT_KILL_APP keeps the running process alive; each alias is changed separately, so an
         // exception partway leaves the earlier ones already changed.
         packageManager.setComponentEnabledSetting(alias.getValue(), state, PackageManager.DONT_KILL_APP);
      }
   }
}
