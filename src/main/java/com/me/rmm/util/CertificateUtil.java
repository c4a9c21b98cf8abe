/*
 * Builds an SSL import request from the web server's configured certificate, key and chain files
 * and sends it through the REST API registered for one product. A static initializer resolves
 * nginxPath once. distributeCertificate reads file names relative to that path and builds the
 * chain list from the intermediate file, split by CertificateUtils, or else from the root CA file.
 * It then posts a multipart request and finally deletes the split chain files. Every failure is
 * logged rather than thrown, and the delete list is a static field that is reset during each call.
 */
package com.me.rmm.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedHashMap;

public class CertificateUtil {

    private static Logger logger = Logger.getLogger( "RmmLogger" );
    /**
     * Stays null if resolving the server home fails, and then distributeCertificate skips all
     * work.
     */
    private static String nginxPath = null;
    /**
     * Holds the chain files produced by the split step in the current call, so that the finally
     * block can remove them after the upload.
     */
    private static List<Path> tempFilesListToDeleteFinally = new ArrayList<Path>();

    static {
        try {
            nginxPath = WebServerUtil.getServerHomeCanonicalPath() + File.separator + "nginx"
                    + File.separator + "conf";
        } catch (Exception e) {
            logger.log( Level.SEVERE, "Error in setting nginix path", e );
        }
    }

    /**
     * Returns nothing and throws nothing: missing configuration, failed lookups and API errors are
     * only logged. Work happens only when nginxPath was resolved and at least one of the
     * certificate or key names is configured.
     */
    public static void distributeCertificate() {
        logger.log( Level.INFO, "Changing OpManager certificate" );
        try {
            // The four names below come from this map; an absent key gives null, which the checks
            // below treat as not configured.
            HashMap apacheCertificateFileNames = new WebServerUtil()
                    .getApacheCertificateFileNames();
            List<File> intermediateCrtFileList = new ArrayList();
            List<File> crtFileList = new ArrayList<File>();
            List<File> keyFileList = new ArrayList<File>();
            List<Path> uploadedIntermediateCertificatesPath = new ArrayList<Path>();
            if (nginxPath != null && !nginxPath.isEmpty()) {
                String crtFile = (String) apacheCertificateFileNames.getOrDefault( "server.crt.loc",
                        null );
                String keyFile = (String) apacheCertificateFileNames.getOrDefault( "server.key.loc",
                        null );
                String intermediateCrt = (String) apacheCertificateFileNames
                        .getOrDefault( "apache.ssl.intermediate.ca.file", null );
                String rootCACrt = (String) apacheCertificateFileNames.getOrDefault(
                        "apache.ssl.root.ca.file", null );
                try {
                    if (intermediateCrt != null && !intermediateCrt.isEmpty()) {
                        // Configured names are relative to nginxPath, e.g. a name chain.crt
                        // becomes nginxPath, then File.separator, then chain.crt.
                        uploadedIntermediateCertificatesPath.add( new File(
                                nginxPath + File.separator + intermediateCrt ).toPath() );
                        // The returned paths replace the input list and become both the chain that
                        // is sent and the list deleted afterwards.
                        uploadedIntermediateCertificatesPath = CertificateUtils
                                .splitMultipleCertificatesInEachFileToCertificateFileList(
                                        uploadedIntermediateCertificatesPath );
                        tempFilesListToDeleteFinally.clear();
                        tempFilesListToDeleteFinally.addAll( uploadedIntermediateCertificatesPath );
                    } else {
                        // With no intermediate file the root CA file, when configured, is sent as
                        // the chain. It is a configured file, so the delete list is cleared to
                        // keep it on disk.
                        if (rootCACrt != null && !rootCACrt.isEmpty()) {
                            uploadedIntermediateCertificatesPath.add( new File(
                                    nginxPath + File.separator + rootCACrt ).toPath() );
                        }
                        tempFilesListToDeleteFinally.clear();
                    }
                    // An exception before this loop leaves intermediateCrtFileList empty, so the
                    // request falls back to asking for automatic chain fetch.
                    if (uploadedIntermediateCertificatesPath.size() >= 1) {
                        for (int i = 0; i < uploadedIntermediateCertificatesPath.size(); i++) {
                            intermediateCrtFileList.add( uploadedIntermediateCertificatesPath.get( i )
                                    .toFile() );
                        }
                    }
                } catch (Exception e) {
                    logger.log( Level.SEVERE, "Error in getting DC certificate info", e );
                }

                // Runs when at least one of the two names is configured; the product ID and the
                // API ID for that product are looked up inside.
                if ((crtFile != null) || (keyFile != null)) {
                    Long productId = AdsCommonUtilExtn.getProductIdByTagName( "OpManager" );
                    RestAPI api = new RestAPI();
                    crtFileList.add( new File( nginxPath + File.separator + crtFile ) );
                    keyFileList.add( new File( nginxPath + File.separator + keyFile ) );
                    try {
                        Long apiId = RestAPIUtil.getAPIId( productId,
                                "IMPORT_SSL_BY_CERT_KEY" );
                        Properties headerProps = new Properties();
                        Properties properties = new Properties();
                        properties.put( "confirmImport", true );
                        // MultivaluedHashMap maps each part name to a list of files, which matches
                        // the List<File> values put here.
                        Map<String, List<File>> map = new MultivaluedHashMap<String, File>();
                        map.put( "serverCert", crtFileList );
                        map.put( "certKeyFile", keyFileList );
                        // intermediateFetchAuto is true only when no chain file was collected,
                        // e.g. neither an intermediate nor a root CA name is configured, or the
                        // split step threw.
                        if (intermediateCrtFileList != null && !intermediateCrtFileList.isEmpty()) {
                            map.put( "intermediateCertificates", intermediateCrtFileList );
                            properties.put( "intermediateFetchAuto", false );
                        } else {
                            properties.put( "intermediateFetchAuto", true );
                        }
                        // The boundary string goes both into the Content-Type header and to
                        // execute, so the two must stay the same value.
                        String boundary = "importsslbound";
                        headerProps.put( "Content-Type", "multipart/form-data; boundary=" + boundary );
                        Object response = api.execute( productId, apiId, properties,
                                headerProps, map, boundary );
                        logger.log( Level.INFO, "Import SSL Settings API response from OPM :{0}",
                                response.toString() );
                    } catch (Exception e) {
                        logger.log( Level.SEVERE, "Error in saving certificate to OpManager", e );
                    } finally {
                        // Runs whether the upload succeeded or failed; the certificate, key and
                        // root CA paths are never added to this list, so only split chain files
                        // are removed.
                        try {
                            // The list is empty after the root CA branch, so nothing is deleted in
                            // that case.
                            if (tempFilesListToDeleteFinally.size() > 0) {
                                logger.log( Level.SEVERE, "deleting the temp intermediate files" );
                                for (Path filePath : tempFilesListToDeleteFinally) {
                                    ApiFactoryProvider.getFileAccessAPI()
                                            .deleteFile( filePath.toString() );
                                }
                            }
                        } catch (Exception e) {
                            logger.log( Level.SEVERE, "Error in deleting the temp intermediate files", e );
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log( Level.SEVERE, "Error in getting DC certificate info", e );
        }
    }
}
