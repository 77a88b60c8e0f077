/*
 * Fetches a URL with GET and parses the whole body as one JSON object, either through
 * HttpURLConnection or through the Apache DefaultHttpClient. Both methods throw JSONException when
 * the body is not a JSON object.
 */
package com.ralrevel.monpilkada.kpu.json;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** GETs a URL and reads its body as a JSON object, by either of Android's HTTP clients. */
public class JSONParser {

    public JSONObject getJSONHttpURLConnection(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getInputStream throws IOException for an HTTP error status, so only a successful
            // answer is parsed.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoding after the whole body is read keeps multi-byte UTF-8 characters that
            // straddle two 4096-byte reads intact.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    public JSONObject getJSONHttpClient(String url) throws IOException, JSONException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            // The status code is not looked at, so an error page is parsed as well; UTF-8 applies
            // only when the response names no charset.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
