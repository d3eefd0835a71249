package nz.co.zalnoren.hmsonline.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The Forms Director's settings in the online profile: whether form session callback URLs must be on the
 * white list (<code>formsdirector.callback.whitelisting.enabled</code>) and the white list itself
 * (<code>formsdirector.callback.whitelist</code>, separated by ";" or ",").
 */
public class FormsDirectorSettings {

    private final OnlineProfile profile = OnlineProfile.getInstance();

    public boolean isCallbackWhiteListingEnabled() {
        return Boolean.valueOf(profile.getProfileSetting("formsdirector.callback.whitelisting.enabled")).booleanValue();
    }

    /** @return the white-listed callback URLs; null when none is set. */
    public String[] getCallbackWhiteList() {
        String value = profile.getProfileSetting("formsdirector.callback.whitelist");
        if (value == null) {
            return null;
        }
        List list = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(value, ";,");
        while (tokens.hasMoreTokens()) {
            String url = tokens.nextToken().trim();
            if (url.length() > 0) {
                list.add(url);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }
}
