/*
 * Rebuilds the client's scheduler whenever a changed profile setting's name starts with
 * "schedule.", compared case-insensitively; user profile add and remove events are ignored.
 */
package nz.co.aldazo.hms2.client.standard;

import java.util.List;

import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;

class StandardClientScheduleListener
  implements SystemProfileListener {
  private static final String prefix;

  static {
    prefix = "schedule.";
  }

  StandardClientScheduleListener(StandardClient standardclient)
  {
    client = standardclient;
  }

  public void onProfileChanged(ProfileEvent event)
  {
    int flag = AbstractClient.controlFlag;
    // The scheduler is recreated once for each matching setting. A non-zero control flag ends the
    // loop after the first setting.
    for (String setting : (List<String>) (List) event.getChangedSettings())
    {
      if(setting.toLowerCase().startsWith(prefix))
        client.scheduler = client.createScheduler();
      if(flag != 0)
        break;
    }
  }

  public void onUserProfileAdded(SystemProfileEvent event)
  {
  }

  public void onUserProfileRemoved(SystemProfileEvent event)
  {
  }

  final StandardClient client;
}
