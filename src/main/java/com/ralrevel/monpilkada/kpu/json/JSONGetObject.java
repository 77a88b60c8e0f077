/*
 * Fetches a JSON object from a URL, choosing which JSONParser method does the request by the
 * device's Android API level.
 */
package com.ralrevel.monpilkada.kpu.json;

import android.os.Build;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONGetObject {

    public static JSONObject getJSONObject(String url)  throws IOException, JSONException {
        JSONParser jsonParser = new JSONParser();

        JSONObject json;

        // Devices above Froyo (API 8) use the HttpURLConnection path; Froyo and older use the
        // HttpClient path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
            json= jsonParser.getJSONHttpURLConnection(url);
        } else {
            json = jsonParser.getJSONHttpClient(url);
        };
        return json;
    }
}
