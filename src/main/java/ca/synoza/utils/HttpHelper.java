/*
 * Sends one HTTP request per call and returns the response body decoded as UTF-8. Most failures
 * come back as the text "ERR", but a socket failure is rethrown. A system property can send every
 * request to another server. A separate check reports whether the device has a connected network.
 */
package ca.synoza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP requests to the app's servers
 */
public class HttpHelper {
    /**
     * When this Java system property holds a base address (such as http://127.0.0.1:8080), every
     * request goes there instead, keeping its path and query.
     */
    public static final String SERVER_PROPERTY = "synoza.server";

    /**
     * A GET request with no body and no extra headers.
     */
    public static String sendRequest(URL url) throws SocketException {
        return sendRequest(url, "GET", null, null);
    }

    /**
     * @return the response body, or "ERR" when the request fails or is refused
     * @throws SocketException when the server cannot be reached
     */
    public static String sendRequest(URL url, String method, String body,
                                     Map<String, String> headers) throws SocketException {
        try {
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null) {
                url = new URL(server + url.getFile());
            }
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(method);
            // A timeout raises SocketTimeoutException, which is not a SocketException, so it ends
            // as "ERR" rather than being rethrown.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    con.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // Content-Type is set after the caller's headers, so it replaces any Content-Type the
            // caller passed.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Integer division keeps only the status class: 204 / 100 is 2 and is read, while 404
            // / 100 is 4 and returns "ERR" without reading the body.
            if (con.getResponseCode() / 100 != 2) {
                return "ERR";
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream rsp = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    rsp.write(buf, 0, n);
                }
                return rsp.toString("UTF-8");
            }
        } catch (SocketException e) {
            throw e;
        } catch (IOException e) {
            return "ERR";
        }
    }

    /**
     * False when there is no active network (null info) or when it is not connected.
     */
    public static boolean isNetworkConnectionAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
