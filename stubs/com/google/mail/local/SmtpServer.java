// Stand-in for the SMTP server smtp.gmail.com:465 (SMTP over SSL, not reachable here; GreenMail
// cannot serve beside the app: both use javax.mail's one default Session): a small server that
// accepts any login and keeps the text of every message it receives, as sent after DATA.
package com.google.mail.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class SmtpServer {

    private final List<String> mMessages = new ArrayList<>();

    /**
     * Starts the server on address:port with the TLS context ssl; it serves one connection at a
     * time on a daemon thread.
     */
    public static SmtpServer start(String address, int port, SSLContext ssl) throws Exception {

        final ServerSocket serverSocket = ssl.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName(address));
        final SmtpServer server = new SmtpServer();
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = serverSocket.accept()) {
                    server.serve(socket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "smtp.gmail.com stand-in");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** The messages received so far, oldest first, each the text sent after DATA. */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(mMessages);
    }

    private void serve(Socket socket) throws IOException {
        // ISO-8859-1 keeps every byte of the message as one char.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.ISO_8859_1));
        OutputStream out = socket.getOutputStream();
        reply(out, "220 smtp.gmail.com ESMTP");
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("EHLO")) {
                reply(out, "250-smtp.gmail.com\r\n250 AUTH LOGIN PLAIN");
            } else if (command.startsWith("HELO")) {
                reply(out, "250 smtp.gmail.com");
            } else if (command.startsWith("AUTH LOGIN")) {
                // Asks for the user name unless it came with the command, then the password.
                if (command.trim().equals("AUTH LOGIN")) {
                    reply(out, "334 VXNlcm5hbWU6");
                    in.readLine();
                }
                reply(out, "334 UGFzc3dvcmQ6");
                in.readLine();
                // Any user name and password are accepted, unlike Gmail, which rejects a wrong
                // login.
                reply(out, "235 2.7.0 Accepted");
            } else if (command.startsWith("AUTH PLAIN")) {
                if (command.trim().equals("AUTH PLAIN")) {
                    reply(out, "334 ");
                    in.readLine();
                }
                reply(out, "235 2.7.0 Accepted");
            } else if (command.startsWith("DATA")) {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                StringBuilder message = new StringBuilder();
                while (!(line = in.readLine()).equals(".")) {
                    message.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                }
                synchronized (this) {
                    mMessages.add(message.toString());
                }
                reply(out, "250 2.0.0 OK");
            } else if (command.startsWith("QUIT")) {
                reply(out, "221 2.0.0 Bye");
                return;
            } else if (command.startsWith("MAIL") || command.startsWith("RCPT")
                    || command.startsWith("RSET") || command.startsWith("NOOP")) {
                // The sender and recipients are accepted unchecked and are not recorded.
                reply(out, "250 2.1.0 OK");
            } else {
                reply(out, "502 5.5.1 Unrecognized command");
            }
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
