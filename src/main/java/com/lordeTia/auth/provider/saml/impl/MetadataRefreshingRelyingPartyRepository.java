/*
 * Keeps the relying-party registration built from identity-provider metadata and rebuilds it
 * whenever the metadata text changes. The constructor runs one refresh on the calling thread, so
 * the registration list is set before any lookup or iteration. Only when the identity provider is
 * configured as a URL does it then start a timer that repeats the refresh at the configured
 * interval. Each refresh asks the StringMetadataProvider for the current XML. If that XML differs
 * from the last text used, it is passed to the supplied function and a new one-element or empty
 * list is swapped in. cleanupTimer stops the timer at container shutdown.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.spi.SamlProperties;

import jakarta.annotation.PreDestroy;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;

/**
 * Refreshes SAML RelyingParty metadata from an URL.
 */
public class MetadataRefreshingRelyingPartyRepository implements RelyingPartyRegistrationRepository, Iterable<RelyingPartyRegistration> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Function<String,RelyingPartyRegistration> registrationSupplier;
    private final SamlProperties samlProperties;
    private final StringMetadataProvider metadataProvider;

    /**
     * Replaced as a whole by refresh and never changed in place; volatile so that a list set on
     * the timer thread is seen by request threads.
     */
    private volatile List<RelyingPartyRegistration> relyingPartyRegistration;
    /**
     * Last metadata text handed to the registration function; null until the first refresh
     * finishes.
     */
    private String xmlMetadata = null;
    /**
     * Null when the metadata is inline XML, because initTimer then creates no timer.
     */
    private final Timer timer;

    public MetadataRefreshingRelyingPartyRepository(SamlProperties samlProperties, Function<String,RelyingPartyRegistration> registrationSupplier) {
        this.registrationSupplier = registrationSupplier;
        this.samlProperties = samlProperties;
        this.metadataProvider = new StringMetadataProvider(samlProperties);
        refresh();
        this.timer = initTimer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<RelyingPartyRegistration> iterator() {
        // Iterates the list current at call time; a later refresh swaps in a new list instead of
        // changing this one, so an iteration already running is not disturbed.
        return this.relyingPartyRegistration.iterator();
    }

    @Override
    public RelyingPartyRegistration findByRegistrationId(String registrationId) {
        // Holds at most one registration. Any other id, and every id when the list is empty,
        // yields null. The list is read once, so a refresh on the timer thread cannot swap it
        // mid-lookup.
        List<RelyingPartyRegistration> registrations = this.relyingPartyRegistration;
        boolean notFoundRelyingPartyRegistration = registrations.isEmpty()
                || !Objects.equals(registrationId, getNullSafeRegistrationId(registrations));
        return notFoundRelyingPartyRegistration ? null : registrations.get(0);
    }

    /**
     * Returns the first registration's id, or null for an empty list or a null entry.
     */
    private String getNullSafeRegistrationId(List<RelyingPartyRegistration> registrations) {
        return !registrations.isEmpty()
                ? getNullSafeRegistrationId(registrations.get(0))
                : null;
    }

    private String getNullSafeRegistrationId(RelyingPartyRegistration registration) {
        return (registration != null) ? registration.getRegistrationId() : null;
    }

    private void refresh() {
        metadataProvider.run();

        String newXmlMetadata = metadataProvider.getXmlMetadata();
        boolean metadataUnchanged = Objects.equals(xmlMetadata, newXmlMetadata);
        // The null check makes the first refresh always build a registration: even if the provider
        // returns null, null equals null but xmlMetadata is still null.
        if (xmlMetadata != null && metadataUnchanged) {
            logger.info("SAML2: Metadata did not change.");
            return;
        }

        var newRelyingPartyRegistration = this.registrationSupplier.apply(metadataProvider.getXmlMetadata());
        logger.info("SAML2: Started using new SSO metadata.");

        this.xmlMetadata = newXmlMetadata;
        // A null from the supplier leaves an empty list, so findByRegistrationId returns null for
        // every id until a later refresh yields a registration.
        this.relyingPartyRegistration = newRelyingPartyRegistration != null ? List.of(newRelyingPartyRegistration) : List.of();
    }

    private Timer initTimer() {
        boolean isUrl = samlProperties.getIdentityProvider().isUrl();
        if (!isUrl) {
            // Configured SAML Idp meta-data is an XML string and not URL.
            return null;
        }

        // The first timed run waits one full interval because the constructor has already
        // refreshed. For example, with 3600000 ms it first fires one hour after startup and then
        // roughly hourly.
        Date firstExecution = new Date(new Date().getTime() + samlProperties.getIdentityProvider().getRefreshIntervalInMillis());

        // Timer(String) starts a non-daemon thread, which keeps running until cleanupTimer cancels
        // it.
        Timer timer = new Timer("SSO-Metadata-Refresh");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's single thread, so refreshes never overlap; an exception
                // escaping here ends the Timer and no further refreshes happen.
                refresh();
            }
        }, firstExecution, samlProperties.getIdentityProvider().getRefreshIntervalInMillis());

        return timer;
    }

    @PreDestroy
    public void cleanupTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                // cancel does not interrupt a refresh already running; purge then drops the
                // cancelled tasks from the timer's queue.
                timer.purge();
            }
        } catch (Exception e) {
            logger.warn("Failed to cancel SSO Metadata refresh task.", e);
        }
    }
}
