package nz.co.aldazo.hms2.client.standard;

import java.util.List;

import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;

class StandardClientClosure
  implements SystemProfileListener {
  private static final String prefix;

  static {
    char[] chars = "".toCharArray();
    // XOR-decoded with a repeating five-value key
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 60;
        break;
      case 1:
        key = 1;
        break;
      case 2:
        key = 112;
        break;
      case 3:
        key = 96;
        break;
      default:
        key = 33;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    prefix = new String(chars).intern();
  }

  StandardClientClosure(StandardClient standardclient)
  {
    client = standardclient;
  }

  public void onProfileChanged(ProfileEvent event)
  {
    int flag = AbstractClient.controlFlag;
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
