// Stand-in for the host server's certificate inspector: whether the web server's certificate is signed by a third party.
package com.adventnet.sym.server.mdm.util;

import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports the certificate under nginx/conf named by server.crt.loc as third-party signed when its
 * issuer differs from its subject or its own key cannot verify it. A missing name or an unreadable
 * file gives false.
 */
public class ServerCertificateFetchingUtil {

    private static final Logger LOGGER = Logger.getLogger("CertificateLogger");
    private static final ServerCertificateFetchingUtil INSTANCE = new ServerCertificateFetchingUtil();

    public static ServerCertificateFetchingUtil getInstance() {
        return INSTANCE;
    }

    /** False for a self-signed certificate (or none); true when another certificate signed it. */
    public boolean isThirdPartySignedCertificate() {
        Object crtName = new WebServerUtil().getApacheCertificateFileNames().get("server.crt.loc");
        if (crtName == null) {
            return false;
        }
        File crt = new File(WebServerUtil.getServerHomeCanonicalPath(), "nginx" + File.separator + "conf" + File.separator + crtName);
        try (InputStream in = new FileInputStream(crt)) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                return true;
            }
            try {
                certificate.verify(certificate.getPublicKey());
                return false;
            } catch (Exception notSelfSigned) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the server certificate " + crt, e);
            return false;
        }
    }
}
