/*
 * Logs a principal in to Kerberos from its keytab and keeps the resulting Subject available to
 * callers. start checks the keytab and logs in on the caller's thread, so a failure there reaches
 * the caller. With relogin enabled, one daemon thread then runs a chain of timed tasks. Each task
 * logs in, then schedules the next one from the new ticket's end time, or after the retry delay
 * when login fails. Each login builds a fresh Subject and replaces the field, so callers see
 * either the old credentials or the new ones.
 */
package cern.nxcals.api.security;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the principal in to Kerberos from its keytab. While relogin is enabled, it logs in again
 * before the ticket ends: at 80% of the ticket's lifetime, and one minute after a failed attempt.
 * The krb5.conf is the JDK's (system property java.security.krb5.conf).
 */
public class KerberosRelogin {
    private static final Logger log = LoggerFactory.getLogger(KerberosRelogin.class);
    private static final double RELOGIN_AT_LIFETIME_FRACTION = 0.8;
    private static final Duration RETRY_DELAY = Duration.ofMinutes(1);

    private final String principal;
    private final String keytab;
    private final boolean enableRelogin;
    /**
     * Stays null unless relogin is enabled; only the relogin chain uses it.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Volatile because the relogin thread replaces it while other threads read it.
     */
    @Getter
    private volatile Subject subject;

    public KerberosRelogin(String principal, String keytab, boolean enableRelogin) {
        this.principal = principal;
        this.keytab = keytab;
        this.enableRelogin = enableRelogin;
    }

    /**
     * Logs in once and, with relogin on, schedules the next login.
     * @throws IllegalStateException when the keytab cannot be read or the login fails
     */
    public void start() {
        // Checked here so that a missing or unreadable keytab fails fast with a clear message.
        if (!new File(keytab).canRead()) {
            throw new IllegalStateException("Kerberos keytab " + keytab + " for " + principal + " cannot be read");
        }
        login();
        if (enableRelogin) {
            // A single thread means logins never overlap. It is a daemon thread, so it does not
            // keep the JVM alive.
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "kerberos-relogin");
                thread.setDaemon(true);
                return thread;
            });
            scheduleRelogin(untilRelogin());
        }
    }

    private void login() {
        try {
            // The entry name only selects from KeytabConfiguration, which answers every name with
            // the same keytab entry.
            LoginContext context = new LoginContext("nxcals-keytab", new Subject(), null, new KeytabConfiguration());
            context.login();
            subject = context.getSubject();
            log.info("Kerberos login of {} with keytab {} succeeded, ticket ends at {}", principal, keytab, ticketEnd());
        } catch (LoginException e) {
            throw new IllegalStateException("Kerberos login of " + principal + " with keytab " + keytab + " failed: "
                    + e.getMessage(), e);
        }
    }

    private void scheduleRelogin(Duration delay) {
        log.debug("Next Kerberos login of {} in {}", principal, delay);
        scheduler.schedule(() -> {
            try {
                login();
                // Each successful login schedules the next one, which keeps the chain going.
                scheduleRelogin(untilRelogin());
            } catch (RuntimeException e) {
                log.error("Kerberos relogin of {} failed, retrying in {}", principal, RETRY_DELAY, e);
                scheduleRelogin(RETRY_DELAY);
            }
        }, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    private Duration untilRelogin() {
        Instant now = Instant.now();
        Instant end = ticketEnd();
        // No ticket among the credentials, so there is no lifetime to measure; try again after the
        // retry delay.
        if (end == null) {
            return RETRY_DELAY;
        }
        Duration lifetime = Duration.between(now, end);
        // A ticket ending in 10 hours gives 8 hours. An already expired ticket is clamped to zero,
        // so relogin runs at once.
        return Duration.ofMillis((long) (Math.max(0, lifetime.toMillis()) * RELOGIN_AT_LIFETIME_FRACTION));
    }

    private Instant ticketEnd() {
        // With several tickets, the one that ends first decides.
        return subject.getPrivateCredentials(KerberosTicket.class).stream()
                .map(t -> t.getEndTime().toInstant()).min(Instant::compareTo).orElse(null);
    }

    /**
     * Krb5LoginModule reading the principal's key from the keytab, without prompting, rereading
     * the krb5.conf at each login.
     */
    private class KeytabConfiguration extends Configuration {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            Map<String, String> options = new HashMap<>();
            options.put("useKeyTab", "true");
            options.put("keyTab", keytab);
            options.put("principal", principal);
            options.put("storeKey", "true");
            options.put("doNotPrompt", "true");
            options.put("isInitiator", "true");
            options.put("refreshKrb5Config", "true");
            return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        }
    }
}
