/*
 * Checks JSON fetching against a local server that answers every request with one fixed body.
 */
package com.ralrevel.monpilkada.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralrevel.monpilkada.kpu.json.JSONGetObject;
import com.ralrevel.monpilkada.kpu.json.JSONParser;

import org.json.JSONException;
import org.junit.Test;

public class JSONGetObjectTest extends AppTest {

    @Test
    public void theJsonObjectOfAUrlIsReturned() throws Exception {
        String url = serve("{\"code\":\"1\",\"msg\":\"ok\"}");

        assertEquals("ok", JSONGetObject.getJSONObject(url).getString("msg"));
    }

    @Test
    public void aBodyThatIsNotJsonIsRefusedByBothClients() throws Exception {
        String url = serve("<html>not json</html>");

        // Both JSONParser methods must reject an HTML body with JSONException rather than return
        // an object.
        assertThrows(JSONException.class, () -> new JSONParser().getJSONHttpURLConnection(url));
        assertThrows(JSONException.class, () -> new JSONParser().getJSONHttpClient(url));
    }
}
