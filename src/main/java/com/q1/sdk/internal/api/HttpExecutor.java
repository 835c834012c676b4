/*
 * Sends SDK requests over HTTP(S) with JSON payloads. The public entry points add an sdk_version
 * to the caller's map, get the URL for a numeric request id from HostConfig, and pass the request
 * to one private transport method. sendWithRetry uses doPost, which reduces the reply to pass or
 * fail by asking ResponseCodeResolver about the reply's "code" field. postJson and getJson return
 * the parsed body instead, or an empty JSONObject on a non-2xx status or a caught error. All three
 * open connections through openConnection, unpack gzip replies when Content-Encoding says so, and
 * change the params map in place.
 */
package com.q1.sdk.internal.api;

import com.q1.sdk.internal.SdkLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpExecutor {

    /**
     * The caller gets nothing back: whether the server accepted the request stays inside this
     * method. urlForCommand is resolved once for the log and again on every attempt.
     */
    public static void sendWithRetry(int requestId, HashMap<String, Object> params) {
        addSdkVersion(params);

        SdkLog.logInfo("HttpExecutor------->doPost url:" + urlForCommand(requestId));
        // Posts up to three times until the server accepts the request.
        int retryCount = 3;
        // Trace: attempt 1 fails and the count goes from 3 to 2; attempt 2 fails and it goes from
        // 2 to 1; attempt 3 fails, and the check 1 > 1 ends the loop. A true from doPost ends the
        // loop at once.
        while (!doPost(urlForCommand(requestId), params) && retryCount > 1) {
            retryCount--;
        }
    }

    /**
     * Unlike sendWithRetry, it makes a single attempt and returns the parsed reply. A failure
     * gives an empty object, not null, so callers must test fields rather than the reference.
     */
    public static JSONObject postJson(int requestId, HashMap<String, Object> params) {
        addSdkVersion(params);
        return doPostJson(urlForCommand(requestId), params);
    }

    /**
     * Sends params as a query string rather than a request body, with the same empty-object result
     * on failure.
     */
    public static JSONObject getJson(int requestId, HashMap<String, Object> params) {
        addSdkVersion(params);
        SdkLog.logInfo("get------->cmd:" + requestId);
        return doGet(urlForCommand(requestId), params);
    }

    /**
     * An sdk_version already in the map is left as it is, so calling this more than once on the
     * same map changes nothing further.
     */
    private static void addSdkVersion(HashMap<String, Object> params) {
        if (!params.containsKey("sdk_version")) {
            params.put("sdk_version", "1.1.15");
        }
    }

    /**
     * The result goes straight into new URL. A string that URL cannot parse raises
     * MalformedURLException, which the transport methods catch and treat as a failure.
     */
    private static String urlForCommand(int requestId) {
        return HostConfig.getRequestUrl(requestId);
    }

    /**
     * Returns true only when the status is 2xx, the body parses as JSON and ResponseCodeResolver
     * accepts its integer "code"; a missing code reads as 0 through optInt. Checked exceptions are
     * printed and end in false. Any other Throwable closes the streams and is rethrown to the
     * caller.
     */
    private static boolean doPost(String url, HashMap<String, Object> params) {
        boolean result = false;
        BufferedReader bufferedReader = null;
        StringBuilder responseBody = new StringBuilder();
        // Stays -1 when an exception comes before any response, and the closing log then shows -1.
        int statusCode = -1;
        OutputStreamWriter writer = null;
        try {
            addSdkVersion(params);
            HttpURLConnection conn = openConnection(url, false);
            writer = new OutputStreamWriter(conn.getOutputStream());
            // The whole map is written as one JSON object, which matches the application/json
            // content type set in openConnection.
            writer.write(new JSONObject(params).toString());
            writer.flush();
            // Reading the status is what completes the exchange, so the body must be written and
            // flushed before this call.
            statusCode = conn.getResponseCode();
            // Integer division accepts the whole 2xx range: 200/100 and 299/100 both give 2, while
            // 304/100 gives 3.
            if (statusCode / 100 == 2) {
                if (isGzipEncoded(conn)) {
                    bufferedReader = new BufferedReader(new InputStreamReader(
                            new GZIPInputStream(conn.getInputStream())));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                }
                // Lines are joined without separators, so line breaks between JSON tokens are
                // dropped and parsing is not affected.
                while (true) {
                    String inputLine = bufferedReader.readLine();
                    if (inputLine == null) {
                        break;
                    }
                    responseBody.append(inputLine);
                }
                SdkLog.logInfo("HttpExecutor doPost # url: " + url + ", params: " + params + ", RESP: "
                        + responseBody);
                JSONObject json = new JSONObject(responseBody.toString());
                result = ResponseCodeResolver.getInstance().isSuccess(
                        json.optInt("code"));
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                return result;
            }
            // Non-2xx path: the streams are closed here, then control falls through to the logs
            // below and a false result.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            // Rethrown after cleanup, so unchecked failures reach the caller and do not turn into
            // an ordinary false result.
            throw th;
        }
        SdkLog.logInfo("HttpExecutor doPost # url: " + url + ", params: " + params + ", RESP: "
                + responseBody);
        SdkLog.logInfo("HttpExecutor doPost # url: " + url + ", response Code: " + statusCode);
        return false;
    }

    /**
     * Makes a single POST and returns the parsed body. Non-2xx statuses, I/O errors and parse
     * errors all end at the empty JSONObject below. Unlike doPost, it does not add sdk_version
     * itself and relies on postJson for that.
     */
    private static JSONObject doPostJson(String url, HashMap<String, Object> params) {
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        StringBuilder responseBody = new StringBuilder();
        OutputStreamWriter writer = null;

        try {
            conn = openConnection(url, false);
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(new JSONObject(params).toString());
            writer.flush();

            int statusCode = conn.getResponseCode();
            if (statusCode / 100 == 2) {
                if (isGzipEncoded(conn)) {
                    bufferedReader = new BufferedReader(new InputStreamReader(
                            new GZIPInputStream(conn.getInputStream())));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                }

                while (true) {
                    String inputLine = bufferedReader.readLine();
                    if (inputLine == null) {
                        break;
                    }
                    responseBody.append(inputLine);
                }

                SdkLog.logInfo("HttpExecutor doPostNew # url: " + url + ", params: " + params + ", RESP: " + responseBody);
                return new JSONObject(responseBody.toString());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } finally {
            // Also runs after the successful return, so both streams are closed once the body has
            // been read.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }

        SdkLog.logInfo("HttpExecutor doPostNew2 # url: " + url + ", params: " + params + ", RESP: " + responseBody);
        return new JSONObject();
    }

    /**
     * Unlike the POST methods, a non-2xx response logs its status code and message at debug level
     * before the empty-object fallback.
     */
    private static JSONObject doGet(String url, HashMap<String, Object> params) {
        addSdkVersion(params);
        StringBuilder stringBuilder = new StringBuilder();
        SdkLog.logInfo("HttpExecutor doGet000 # url: " + url + ", params: " + params + ", RESP: " + stringBuilder);
        BufferedReader bufferedReader = null;

        try {
            String getUrl = buildGetUrl(url, params);
            HttpURLConnection conn = openConnection(getUrl, true);
            // The first getResponseCode call sends the request; later calls return the status
            // HttpURLConnection has already stored.
            SdkLog.logInfo("HttpExecutor HttpURLConnection getResponseCode: " + conn.getResponseCode());

            if (conn.getResponseCode() / 100 == 2) {
                if (isGzipEncoded(conn)) {
                    bufferedReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream())));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                String respStr = null;
                while ((respStr = bufferedReader.readLine()) != null) {
                    stringBuilder.append(respStr);
                }
                SdkLog.logInfo("HttpExecutor doGet 1 # url: " + url + ", params: " + params + ", RESP: " + stringBuilder);
                return new JSONObject(stringBuilder.toString());
            } else {
                SdkLog.logDebug("getResponseCode: " + conn.getResponseCode());
                SdkLog.logDebug("getResponseMessage: " + conn.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        SdkLog.logInfo("HttpExecutor doGet 2 # url: " + url + ", params: " + params + ", RESP: " + stringBuilder);
        return new JSONObject();
    }

    /**
     * The comparison ignores case, so "GZIP" also selects the GZIPInputStream wrapper; a missing
     * header means the body is read as is.
     */
    private static boolean isGzipEncoded(HttpURLConnection connection) {
        boolean gzip = false;
        String encoding = connection.getContentEncoding();
        if (null != encoding && "gzip".equalsIgnoreCase(encoding)) {
            gzip = true;
        }
        return gzip;
    }

    /**
     * Keys are appended as they are and values URL-encoded as UTF-8; entries with null values are
     * skipped, and the result always ends with "&" or "?".
     */
    private static String buildGetUrl(String url, HashMap<String, Object> params) throws UnsupportedEncodingException {
        String getUrl = url;
        if (!getUrl.endsWith("?")) {
            getUrl = getUrl + "?";
        }
        StringBuilder buffer = new StringBuilder(getUrl);
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value != null) {
                    buffer.append(key);
                    buffer.append("=");
                    buffer.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                    buffer.append("&");
                }
            }
        }
        SdkLog.logInfo("HttpExecutor" + " GET # " + buffer.toString());
        return buffer.toString();
    }

    /**
     * doGet picks the settings. GET gets only timeouts, while POST also enables output, turns off
     * caching and asks for gzip, which isGzipEncoded later detects. Both use 20-second connect and
     * read timeouts. Opening does not contact the server; that happens on the first stream or
     * status call.
     */
    private static HttpURLConnection openConnection(String url, boolean doGet) throws MalformedURLException, IOException {
        long time = System.currentTimeMillis();
        HttpURLConnection conn = null;
        // Both branches give callers the same type. The https branch only adds a cast that the
        // platform's object must pass as HttpsURLConnection.
        if (isPlainHttp(url)) {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } else {
            conn = (HttpsURLConnection) new URL(url).openConnection();
        }

        if (doGet) {
            // Logs how many milliseconds have passed since time was taken at the start of the
            // method.
            SdkLog.logInfo("HttpExecutor" + " make Get Connection # " + (System.currentTimeMillis() - time));
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            return conn;
        } else {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            SdkLog.logInfo("HttpExecutor" + "make Post Connection # " + (System.currentTimeMillis() - time));
            return conn;
        }
    }

    private static boolean isPlainHttp(String url) {
        return !url.startsWith("https");
    }
}
