package kz.meltarex.uspevayka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Text content (text/plain, text/html) of javax.mail messages on the JVM, named by
 * src/test/resources/META-INF/mailcap: android-mail's own text handlers cannot load on the JVM
 * (they fail the bytecode verifier), so writing or reading the recovery mail goes through here.
 * A String is written and read in the charset of its content type (us-ascii when none is given).
 */
public class MailTextHandler implements DataContentHandler {

    @Override
    public ActivationDataFlavor[] getTransferDataFlavors() {
        // Only a String flavor is offered, and getTransferData returns a String whatever flavor is
        // asked for.
        return new ActivationDataFlavor[]{
                new ActivationDataFlavor(String.class, "text/plain", "Text")};
    }

    @Override
    public Object getTransferData(ActivationDataFlavor flavor, DataSource source) throws IOException {
        return getContent(source);
    }

    @Override
    public Object getContent(DataSource source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = source.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Bytes that are not valid in the charset become replacement characters.
        return bytes.toString(charset(source.getContentType()));
    }

    @Override
    public void writeTo(Object content, String mimeType, OutputStream out) throws IOException {
        out.write(((String) content).getBytes(charset(mimeType)));
        // Flushed, not closed: the stream belongs to the caller.
        out.flush();
    }

    private static String charset(String mimeType) throws IOException {
        try {
            String charset = new ContentType(mimeType).getParameter("charset");
            // Turns the MIME charset name into a name Java's String methods accept.
            return MimeUtility.javaCharset(charset == null ? "us-ascii" : charset);
        } catch (ParseException e) {
            // A content type that cannot be parsed becomes an IOException, the only checked
            // exception these methods declare.
            throw new IOException(e);
        }
    }
}
