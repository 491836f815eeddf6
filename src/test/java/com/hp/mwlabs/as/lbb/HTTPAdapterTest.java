package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;
import com.hp.mwlabs.as.services.servlet.BasicContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The adapter's rules: where the session state of a request is read from, and which page a
 * failure gets.
 */
public class HTTPAdapterTest
{
   private static final String DECOY_TOKEN = token("url=http://127.0.0.1:1;qos=1");
   private static final String TOKEN = token("url=http://127.0.0.1:2;qos=2");

   /**
    * The HPLBB cookie and the hplbb token are found by their whole name, and their value ends
    * where the next cookie, path parameter or query parameter begins.
    */
   @Test
   public void stateFromCookieOrToken() throws Exception
   {
      HTTPAdapter adapter = new HTTPAdapter();
      BasicContext req = request("/sample/x", "Cookie: XHPLBB=" + DECOY_TOKEN + "; HPLBB=" + TOKEN + "\r\n");
      assertEquals("http://127.0.0.1:2", adapter.getSessionAffinityURL(req));
      assertEquals(2, adapter.getQOS(req));

      req = request("/hplbb/x;hplbb=" + TOKEN + "?y=1", "Cookie: theme=dark\r\n");
      assertEquals("http://127.0.0.1:2", adapter.getSessionAffinityURL(req));
      assertEquals(2, adapter.getQOS(req));
      req = request("/sample/x?hplbb=" + TOKEN + "&y=1", "");
      assertEquals("http://127.0.0.1:2", adapter.getSessionAffinityURL(req));
      assertEquals(2, adapter.getQOS(req));

      req = request("/sample/x?y=1", "Cookie: theme=HPLBB\r\n");
      assertNull(adapter.getSessionAffinityURL(req));
      assertEquals(0, adapter.getQOS(req));
   }

   /**
   * A code without a pair of its own gets the default pair; a page URL wins over the text; with
   * neither, the body is the reason phrase.
   */
   @Test
   public void failurePages() throws Exception
   {
      Map properties = new HashMap();
      properties.put("defaultErrorText", "default");
      properties.put("failureInvalidConfigText", "config text");
      properties.put("failureInvalidConfigURL", getClass().getResource("/com/hp/mwlabs/as/services/lbb/notfound.html").toString());
      HTTPAdapter adapter = new HTTPAdapter();
      adapter.m_properties = properties;
      assertEquals("HTTP/1.1 500 LBB failure message code is 500.\r\nConnection: close\r\n\r\ndefault", failure(adapter, 500));
      assertEquals("<html><body>\r\nNothing here.\r\n</body></html>\r\n", failure(adapter, 504).split("\r\n\r\n", 2)[1]);
   }

   private static String failure(HTTPAdapter adapter, int code) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BasicContext res = new BasicContext();
      res.setProperty("$RESPONSE_OUTPUT_STREAM$", new HttpResponseOutputStream(bytes));
      adapter.processFailure(code, null, new BasicContext(), res);
      return bytes.toString("ISO-8859-1");
   }

   private static BasicContext request(String uri, String headers) throws Exception
   {
      BasicContext req = new BasicContext();
      req.setProperty("$REQUEST_INPUT_STREAM$", new HttpRequestInputStream(
         new ByteArrayInputStream(("GET " + uri + " HTTP/1.1\r\n" + headers + "\r\n").getBytes("ISO-8859-1"))));
      req.setProperty("$URI$", uri);
      return req;
   }

   private static String token(String state)
   {
      return Base64.getEncoder().encodeToString(state.getBytes());
   }
}
