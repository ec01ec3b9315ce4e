package kz.meltarex.uspevayka;

import com.google.api.youtube.local.YouTubeDataApiServer;
import com.google.mail.local.SmtpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Brings up the local replacements of the servers the app talks to (not a test): the YouTube Data
 * API stand-in as www.googleapis.com on 127.0.0.1:443 and the SMTP stand-in as smtp.gmail.com on
 * 127.0.0.1:465 (SSL), both with the certificate made by build/test-network.sh. The JVM must run
 * with -Djdk.net.hosts.file=target/hosts and -Djavax.net.ssl.trustStore=target/truststore.jks
 * (surefire's argLine does so).
 *
 * Every Robolectric sandbox loads this class anew, so the "started" mark and the received mails
 * live in the JVM's system properties (as a java.util Supplier, which all class loaders share).
 */
public final class LocalServers {

    private static final String KEY = "kz.meltarex.uspevayka.LocalServers.mails";

    private LocalServers() {
    }

    /** Starts both servers once per JVM; later calls do nothing. */
    public static synchronized void start() {
        // The supplier under KEY is both the started mark and the way to the mails. It is stored
        // only after both servers started, so a failed start leaves it unset and the next call
        // tries again.
        if (System.getProperties().get(KEY) != null) {
            return;
        }
        // server.jks is looked up beside the trust store, and the stubs one folder above. Without
        // the property, target/truststore.jks relative to the working directory is used.
        File target = new File(System.getProperty("javax.net.ssl.trustStore",
                "target/truststore.jks")).getAbsoluteFile().getParentFile();
        final SmtpServer smtp;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(new File(target, "server.jks"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Only key managers are given, so the servers present their certificate. Null trust
            // managers and random source fall back to the JVM defaults.
            ssl.init(keys.getKeyManagers(), null, null);
            YouTubeDataApiServer.start("127.0.0.1", 443, ssl, new File(
                    target.getParentFile(), "stubs/com/google/api/youtube/local/channel.json"));
            smtp = SmtpServer.start("127.0.0.1", 465, ssl);
        } catch (Exception e) {
            throw new IllegalStateException("local servers did not start", e);
        }

        // Reads the server's messages afresh on each call, so mails sent later show up.
        Supplier<List<String[]>> mails = () -> {
            List<String[]> list = new ArrayList<>();
            try {
                for (String text : smtp.getMessages()) {
                    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                            new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
                    list.add(new String[]{InternetAddress.toString(message.getAllRecipients()),
                            message.getSubject(), String.valueOf(message.getContent())});
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return list;
        };
        System.getProperties().put(KEY, mails);
    }

    /**
     * The mails received so far, oldest first, each as {recipients, subject, decoded content}
     * (the recovery mail's content is the HTML text with the question and the answer).
     */
    @SuppressWarnings("unchecked")
    public static List<String[]> receivedMails() {
        // Calls start first, so asking for mails before anything started the servers starts them.
        start();
        return ((Supplier<List<String[]>>) System.getProperties().get(KEY)).get();
    }
}
