package com.hp.mw.as.lbb;

import com.hp.mw.as.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A connection from the load-balancing front to one target: headers are added, then the request
 * is sent and the target's reply read.
 */
public interface Connection
{
   /**
    * @param name the name of a header sent with the request
    * @param value its value
    */
   public void addHeader(String name, String value);

   /**
    * @return the URL of the target
    */
   public URL getUrl();

   /**
    * Sends the request line, the added headers and the body.
    *
    * @param req the client request
    * @param contentLength the number of body bytes
    * @param body the client's body
    * @throws IOException if the request cannot be sent
    */
   public void sendRequest(RequestContext req, int contentLength, InputStream body)
      throws IOException;

   /**
    * @return the target's raw reply: status line, headers and body
    * @throws IOException if the reply cannot be read
    */
   public InputStream getReply() throws IOException;
}
