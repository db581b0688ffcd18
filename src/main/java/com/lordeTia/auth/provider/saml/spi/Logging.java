/*
 * Empty interface; both shown SamlProperties implementations return null for it.
 */
package com.lordeTia.auth.provider.saml.spi;

public interface Logging
{
}
