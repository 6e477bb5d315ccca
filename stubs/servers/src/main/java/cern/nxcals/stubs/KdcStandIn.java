/* Stand-in for the Kerberos KDC (sign-in service): Apache Kerby's SimpleKdcServer on localhost, writing a krb5.conf and the program's keytab. */
package cern.nxcals.stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A KDC for the realm kdc.realm on TCP port kdc.port. It creates the principal kdc.principal with
 * fresh keys at each start and writes its keytab to kdc.keytab and the client configuration to
 * kdc.krb5conf; relative file names are taken under the temporary folder (java.io.tmpdir).
 */
public class KdcStandIn implements StandIn {
    private static final Logger log = LoggerFactory.getLogger(KdcStandIn.class);

    @Override
    public AutoCloseable start(Properties settings) throws Exception {
        File krb5conf = file(settings.getProperty("kdc.krb5conf"));
        File keytab = file(settings.getProperty("kdc.keytab"));
        krb5conf.getParentFile().mkdirs();
        keytab.getParentFile().mkdirs();

        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(krb5conf.getParentFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(settings.getProperty("kdc.realm"));
        kdc.setKdcTcpPort(Integer.parseInt(settings.getProperty("kdc.port")));
        kdc.setAllowUdp(false);
        // writes krb5.conf in the work folder
        kdc.init();
        File written = new File(krb5conf.getParentFile(), "krb5.conf");
        if (!written.equals(krb5conf)) {
            Files.copy(written.toPath(), krb5conf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.deleteIfExists(keytab.toPath());
        kdc.createAndExportPrincipals(keytab, settings.getProperty("kdc.principal"));
        kdc.start();
        log.info("KDC of realm {} on localhost:{}, krb5.conf {}, keytab {}", settings.getProperty("kdc.realm"),
                settings.getProperty("kdc.port"), krb5conf, keytab);
        return kdc::stop;
    }

    private static File file(String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(System.getProperty("java.io.tmpdir"), name);
    }
}
