/*
 * Sends one blocking HTTP GET or form-encoded POST over HttpURLConnection and returns the status,
 * body text and ETag in a small mutable holder. For GET, the ContentValues become query parameters
 * on the URI; for POST, they become the urlencoded request body. An ETag passed in goes out as
 * If-None-Match, and a 2xx reply's etag header comes back so the caller can reuse it. Gzip replies
 * are inflated before they are read.
 */
package tv.telescope.americanidol.app.network;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class HttpClientHelper {


    public enum METHOD {
        GET, POST
    }

    /**
     * Mutable result holder: code stays 0 and body and etag stay null for any step the request
     * never reached.
     */
    public static class HttpResponse {
        public int code = 0;
        public String body = null;
        public String etag = null;
    }


    /**
     * Returns null if an exception is thrown before the holder is created, for example from a bad
     * URL, a connect failure or a failed body write; after that point it returns whatever fields
     * were filled. The call blocks on network I/O, with a 15 s connect timeout and a 10 s read
     * timeout.
     */
    public static HttpResponse request(METHOD method, Uri uri, ContentValues data, String etag) {
        HttpURLConnection con = null;
        BufferedReader reader = null;
        HttpResponse response = null;

        try {
            if (method == METHOD.GET) {
                // Each value goes through String.valueOf, so a null value is sent as the text
                // "null".
                if (data != null) {
                    Uri.Builder builder = uri.buildUpon();
                    Set<String> keys = data.keySet();
                    for (String key : keys) {
                        builder.appendQueryParameter(key, String.valueOf(data.get(key)));
                    }
                    uri = builder.build();
                }
            }

            // This system property disables connection reuse for the whole process, not just this
            // call; the Connection: close header below does the same for this request.
            System.setProperty("http.keepAlive", "false");

            con = (HttpURLConnection) (new URL(uri.toString())).openConnection();

            con.setUseCaches(false);
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setDoInput(true);
            con.setRequestProperty("Connection", "close");
            con.setRequestMethod(method.toString());
            con.setRequestProperty("Accept-Encoding", "gzip");
            if (!TextUtils.isEmpty(etag)) {
                con.setRequestProperty("If-None-Match", etag);
            }

            if (method == METHOD.POST) {
                con.setDoOutput(true);
                String query = "";

                if (data != null) {
                    Uri.Builder builder = new Uri.Builder();
                    Set<String> keys = data.keySet();
                    for (String key : keys) {
                        builder.appendQueryParameter(key, String.valueOf(data.get(key)));
                    }
                    // The builder holds only a query, so its string looks like "?a=1&b=x%20y";
                    // dropping the '?' leaves the body "a=1&b=x%20y". Encoded values contain no
                    // raw '?', so only the leading one is removed.
                    query = builder.build().toString().replace("?", "");
                }

                // Fixed-length streaming mode requires the exact number of bytes that will be
                // written. The encoded text is ASCII, so the byte count equals the character
                // count, and null data gives a zero-length body.
                con.setRequestProperty("Content-Length", Integer.toString(query.getBytes().length));
                con.setFixedLengthStreamingMode(query.getBytes().length);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                OutputStream os = new BufferedOutputStream(con.getOutputStream());
                byte[] outputBytes = query.getBytes();
                os.write(outputBytes);
                os.flush();
                os.close();
            }

            response = new HttpResponse();

            response.code = con.getResponseCode();
            // Only codes 200–299 read the normal stream and capture the ETag. Any other code, such
            // as 304 after If-None-Match, reads the error stream if there is one; otherwise body
            // stays null.
            if ((response.code / 100) == 2) {
                // Only an exact "gzip" header triggers decompression. The gzip branch decodes as
                // UTF-8, while the other readers use the default charset.
                if (con.getHeaderField("Content-Encoding") != null && con.getHeaderField("Content-Encoding").equals("gzip")) {
                    reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(con.getInputStream()), StandardCharsets.UTF_8));
                } else {
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                }

                response.etag = con.getHeaderField("etag");
            } else if (con.getErrorStream() != null) {
                reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
            }

            StringBuilder buffer = new StringBuilder();

            if (reader != null) {
                String line;
                // readLine strips line terminators, so a multi-line body is joined with no
                // separator: "a\nb" comes back as "ab".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                response.body = buffer.toString();

                reader.close();
            }

        } catch (Exception e) {
            // a failure while reading the reply keeps the partly filled response
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an exception, so the connection is released even
            // when null or a partial response is returned.
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }
}
