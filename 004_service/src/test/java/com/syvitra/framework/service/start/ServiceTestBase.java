/*
 * Starts the service once and lets every subclass send HTTP requests to it and read the answer
 * body. The static server field is shared state, so the same service and its data serve every test
 * class in the JVM.
 */
package com.syvitra.framework.service.start;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;

/** Starts the service once per JVM, as ServiceMain does, on a free port; sends requests to it. */
public abstract class ServiceTestBase {

    private static HttpServer server;

    @BeforeClass
    public static synchronized void startService() throws IOException {
        // Synchronized and guarded by the null check, so the start runs only on the first test
        // class; later classes reuse the running server.
        if (server == null) {
            System.setProperty("port", "0");
            System.setProperty("dapi.dir", "target/dapi");
            server = ServiceMain.start("service.properties");
        }
    }

    /**
     * URLEncoder encodes spaces as +, and replacing them makes the words of a query arrive as %20,
     * so "mem asc loginName" becomes mem%20asc%20loginName.
     */
    protected static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    /** Sends the request and answers the body, checking the status. */
    protected static String send(String method, String pathAndQuery, int expectedStatus) throws IOException {
        URL url = new URL("http://localhost:" + server.getAddress().getPort() + pathAndQuery);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        int status = c.getResponseCode();
        // HttpURLConnection gives the body of a 4xx or 5xx answer only through the error stream,
        // which can be null when there is no body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1;) {
                out.write(b, 0, n);
            }
        }
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // The body is the assertion message, so a status mismatch shows what the server answered.
        assertEquals(body, expectedStatus, status);
        return body;
    }

    protected static String get(String pathAndQuery) throws IOException {
        return send("GET", pathAndQuery, 200);
    }
}
