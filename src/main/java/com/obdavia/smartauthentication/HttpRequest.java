/*
 * Holds one HTTP request's target, method, headers, form parameters and body, and sends it with
 * HttpURLConnection. The constructor splits a URL into a secure flag, host, port and base path,
 * and the setters chain. execute joins the base path, "v1" and the endpoint into the request path.
 * For the default method it adds the form parameters as a query; otherwise it writes the body. It
 * then stores the response code and, for 200, the body. reset clears the per-request state and
 * restores the default headers and method, so one instance can be reused, as AuthClient does.
 */
package com.obdavia.smartauthentication;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

    public String host;
    public int port;
    public String basePath = "";
    public String method;
    public String body;
    public HashMap<String,String> headers = new HashMap<>();
    public HashMap<String,String> formParams = new HashMap<>();
    public boolean secure;
    public String responseBody;
    public int responseCode;

    public HttpRequest(URL url) {
        String httpsScheme = NativeStrings.decode(16);
        // secure is true only when the URL's protocol equals decode(16) exactly.
        secure = url.getProtocol().equals(httpsScheme);
        host = url.getHost();
        port = url.getPort();
        // URL reports -1 when no port is written; then 443 is used when secure and 80 otherwise.
        if (port == -1) {
            port = secure ? 443 : 80;
        }
        basePath = url.getPath();
        addDefaultHeaders();
        setDefaultMethod();
    }

    public void reset() {
        // Everything set for the previous request is dropped, including headers added with
        // addHeader, and the defaults are then put back.
        method = "";
        body = null;
        headers.clear();
        formParams.clear();
        responseBody = null;
        responseCode = 0;
        addDefaultHeaders();
        setDefaultMethod();
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public final void addDefaultHeaders() {
        // Runs from both the constructor and reset. It is final so that a subclass cannot change
        // what the constructor calls.
        headers.put(NativeStrings.defaultHeaderName, NativeStrings.defaultHeaderValue);
        String headerKey = NativeStrings.decode(18);
        String headerValue = NativeStrings.decode(19);
        String extraHeaderKey = NativeStrings.decode(20);
        String extraHeaderValue = NativeStrings.decode(21);
        headers.put(headerKey, headerValue);
        headers.put(extraHeaderKey, extraHeaderValue);
    }

    public final void setDefaultMethod() {
        method = NativeStrings.decode(8);
    }

    /**
     * Places body as the single value of the decode(14) field; extractJsonField reads that same
     * field back.
     */
    public static String wrapInJson(String body) {
        return "{"
                + "\"" + NativeStrings.decode(14) + "\":"
                + "\"" + body + "\""
                + "}";
    }

    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    @NonNull
    public static String extractJsonField(String jsonString) {
        // Returns "" when the text is not a JSON object or lacks the field, so callers test for
        // the empty string instead of catching.
        try {
            final JSONObject jsonObject = new JSONObject(jsonString);
            String dataField = NativeStrings.decode(14);
            return jsonObject.getString(dataField);
        } catch (JSONException jsonException) {
            return "";
        }
    }

    public HttpRequest addFormParam(String key, String value) {
        formParams.put(key, value);
        return this;
    }

    public void execute(String endpoint) throws IOException {
        String getMethod = NativeStrings.decode(8);
        String httpsKey = NativeStrings.decode(16);
        String httpKey = NativeStrings.decode(17);
        String prefix = secure ? httpsKey : httpKey;
        int defaultPort = secure ? 443 : 80;
        // A stored port of 0 falls back to the scheme's default.
        int customPort = port != 0 ? port : defaultPort;
        // A URL without a path gives the root path, so the request line still starts with "/".
        String actualUrl = "/";
        if (!basePath.equals("")) {
            actualUrl = basePath;
        }
        String version = "v1";
        // Example: basePath "/auth/" and endpoint "/cert" give "/auth/v1/cert", and an empty
        // basePath with the same endpoint gives "/v1/cert".
        actualUrl += version + endpoint;
        // Form parameters are sent, as the query, only when the method equals decode(8); other
        // methods do not send them.
        if (method.equals(getMethod)) {
            actualUrl += buildQuery(formParams);
        }
        // This URL constructor takes protocol, host, port and file separately, so the path and
        // query need no further joining.
        URL url = new URL(prefix, host, customPort, actualUrl);
        URLConnection urlConnection = url.openConnection();
        HttpURLConnection connection = (HttpURLConnection)urlConnection;
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> entry: headers.entrySet()) {
            // Headers are set before any output stream is opened, because request properties
            // cannot be set once the connection is connected.
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // The body is written only when it is non-empty and the method differs from decode(8), and
        // setDoOutput must come before getOutputStream.
        if (body != null && !body.equals("")) {
            if (!method.equals(getMethod)) {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                // The same charset name from decode(22) is used for query encoding in buildQuery.
                String charset = NativeStrings.decode(22);
                byte[] input = body.getBytes(charset);
                os.write(input);
                os.close();
            }
        }
        responseCode = connection.getResponseCode();
        // Only a 200 response has its body read. For any other code, responseBody keeps its
        // earlier value, which is null after reset.
        if (responseCode == 200) {
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body is joined into one line.
                builder.append(line);
            }
            responseBody = builder.toString();
            reader.close();
            is.close();
            connection.disconnect();
            return;
        }
        connection.disconnect();
    }

    @NonNull
    public static String buildQuery(Map<String,String> params) {
        // An empty map adds nothing, not even the separator.
        if (params.isEmpty()) {
            return "";
        }
        String charsetName = NativeStrings.decode(22);
        String urlSeparator = NativeStrings.decode(23);
        String urlQuery = urlSeparator;
        // HashMap entries come in no fixed order, so the order of parameters in the query can
        // vary.
        for (Map.Entry<String,String> entry: params.entrySet()) {
            try {
                String format = NativeStrings.decode(24);
                urlQuery += String.format(format,
                        URLEncoder.encode(entry.getKey(), charsetName),
                        URLEncoder.encode(entry.getValue(), charsetName));
            } catch (UnsupportedEncodingException e) {
                // Ignore
            }
        }
        // Drop the trailing separator
        return urlQuery.substring(0, urlQuery.length() - 1);
    }
}
