// Replacement for the app's feedback server (https://developer.example/add_feedback.php), which can't
// be had here. It serves HTTPS with the key in the javax.net.ssl.keyStore that the JVM is given.
// Tests start it in-process; alone: java -Djavax.net.ssl.keyStore=K -Djavax.net.ssl.keyStorePassword=P
// stubs/server/feedback/FeedbackServer.java [port]
package feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class FeedbackServer
{
    private static final String[] FIELDS = {"isim", "mesaj", "eposta"};

    private final HttpsServer server;
    private final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());

    private FeedbackServer(int port) throws IOException
    {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try
        {
            // The JVM's default context, which takes its key from the javax.net.ssl.keyStore properties.
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        server.createContext("/add_feedback.php", this::handle);
        server.start();
    }

    public static FeedbackServer start(int port) throws IOException
    {
        return new FeedbackServer(port);
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Every complete message received so far, each as its form fields. */
    public List<Map<String, String>> messages()
    {
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));

        List<String> missing = new ArrayList<>();
        for (String field : FIELDS)
            if (form.getOrDefault(field, "").trim().isEmpty())
                missing.add(field);

        boolean complete = missing.isEmpty();
        String text;
        if (complete)
        {
            messages.add(form);
            text = "Teşekkürler " + form.get("isim") + ", mesajınız alındı.";
        }
        else
            text = "Eksik alan: " + String.join(", ", missing);

        byte[] body = ("{\"durum\":" + complete + ",\"metin\":\"" + jsonEscape(text) + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body)
    {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&"))
        {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try
            {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    /** Escapes for a JSON string; everything outside printable ASCII goes as \\uXXXX. */
    private static String jsonEscape(String text)
    {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port);
        System.out.println("Feedback server on https://127.0.0.1:" + port + "/add_feedback.php");
    }
}
