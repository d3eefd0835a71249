package nz.co.zalnoren.hmsonline.web.wssecurity;

import java.security.Provider;

import nz.co.aldazo.hms2.security.SecurityProvider;

/**
 * Security provider stuff
 *
 */
public class WsSecurityProvider
{

    /**
     * Returns the security provider.
     * @see nz.co.aldazo.hms2.security.SecurityProvider
     * @return The security provider for this application.
     */
    public static Provider getProvider() {
      return SecurityProvider.getProvider();
    }

    /**
     * Returns the name of the security provider.
     * @see nz.co.aldazo.hms2.security.SecurityProvider
     * @return Name of the provider.
     */
    public static String getProviderName() {
        return SecurityProvider.getProviderName();
    }
}
