package com.lordeTia.auth.provider.saml.spi;

public class Proxy
{
    private final boolean enabled;
    private final String host;
    private final Integer port;
    private final String user;
    private final String userWithoutDomain;
    private final String domain;
    private final String password;
    private final String authScheme;

    private Proxy(boolean enabled, String host, Integer port, String authScheme, String user, String password)
    {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.authScheme = authScheme;
        this.user = user;
        // Splits at the first backslash only: "dom\svc" gives domain "dom" and user "svc", while
        // "a\b\c" gives domain "a" and user "b\c". A user without a backslash, or a null user,
        // gives an empty domain and the user unchanged.
        if(this.user != null && this.user.contains("\\"))
        {
            int indexOfBackslash = this.user.indexOf("\\");
            domain = this.user.substring(0, indexOfBackslash);
            userWithoutDomain = this.user.substring(indexOfBackslash + 1);
        }
        else
        {
            this.domain = "";
            this.userWithoutDomain = this.user;
        }
        this.password = password;
    }

    private Proxy(boolean enabled, String host, Integer port)
    {
        this(enabled, host, port, null, null, null);
    }


    public static Proxy getDisabled()
    {
        return new Proxy(false, null, null);
    }

    public static Proxy getAnonymousProxy(String host, Integer port)
    {
        return new Proxy(true, host, port);
    }

    public static Proxy getAuthenticatedProxy(String host, Integer port, String authScheme, String user, String password)
    {
        return new Proxy(true, host, port, authScheme, user, password);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * True when the user or the password is non-empty, whatever the enabled flag says. Disabled
     * and anonymous proxies have neither, so for them it returns false.
     */
    public boolean isAuthEnabled()
    {
        return (user != null && !user.isEmpty()) || (password != null && !password.isEmpty());
    }

    public String getHost()
    {
        return host;
    }

    public Integer getPort()
    {
        return port;
    }

    public String getUser()
    {
        return user;
    }

    public String getUserWithoutDomain()
    {
        return userWithoutDomain;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPassword()
    {
        return password;
    }

    public String getAuthScheme()
    {
        return authScheme;
    }
}
