package com.hp.mwlabs.j2ee.containers.servlet.http;

/**
 * Helpers of the HTTP request and response.
 */
public class Utils
{
   public static final String CLASS = Utils.class.getName();

   /**
    * @param scheme the scheme, e.g. http
    * @param serverName the host
    * @param serverPort the port; left out when it is the scheme's default
    * @param requestURI the path
    * @return the URL the client used, without the query string
    */
   public static StringBuffer getRequestURL(String scheme, String serverName, int serverPort,
      String requestURI)
   {
      StringBuffer url = new StringBuffer(scheme).append("://").append(serverName);
      if (!(serverPort == 80 && "http".equals(scheme)) && !(serverPort == 443 && "https".equals(scheme)))
         url.append(':').append(serverPort);
      return url.append(requestURI);
   }
}
