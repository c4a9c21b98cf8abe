// Stand-in for the host server's certificate helpers: splits PEM bundles into one file per certificate.
package com.me.ems.onpremise.security.certificate.api.core.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertificateUtils {

    private static final Pattern PEM_CERTIFICATE = Pattern.compile("-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----", Pattern.DOTALL);

    /**
     * Writes each certificate found in the files to its own new temporary file (the caller deletes
     * them) and answers those files in order.
     */
    public static List<Path> splitMultipleCertificatesInEachFileToCertificateFileList(List<Path> certificateFiles) throws IOException {
        List<Path> split = new ArrayList<>();
        for (Path file : certificateFiles) {
            Matcher matcher = PEM_CERTIFICATE.matcher(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII));
            String name = file.getFileName().toString().replaceAll("\\.[^.]*$", "");
            for (int i = 1; matcher.find(); i++) {
                Path part = Files.createTempFile(name + "-" + i + "-", ".crt");
                Files.write(part, (matcher.group() + "\n").getBytes(StandardCharsets.US_ASCII));
                split.add(part);
            }
        }
        return split;
    }
}
