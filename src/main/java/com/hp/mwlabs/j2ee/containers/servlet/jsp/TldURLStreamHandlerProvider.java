/*
 * Supplies the handler for tld: URLs, whose scheme-specific part is a taglib URI. Opening one asks
 * the current JSP runtime environment for the descriptor's URL and opens that instead.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * The <code>tld:</code> URL scheme (<code>tld:&lt;taglib uri&gt;</code>): opens the descriptor
 * that the running web application maps the URI to. Registered as a service in
 * <code>META-INF/services</code>.
 */
public class TldURLStreamHandlerProvider extends URLStreamHandlerProvider
{
   public static final String CLASS = TldURLStreamHandlerProvider.class.getName();

   public URLStreamHandler createURLStreamHandler(String protocol)
   {
      if (!"tld".equals(protocol))
         return null;
      return new URLStreamHandler()
      {
         protected void parseURL(URL url, String spec, int start, int limit)
         {
            // The whole rest of the spec becomes the path, with no host or port, so a URI with
            // slashes or colons is kept as written.
            setURL(url, "tld", null, -1, null, null, spec.substring(start, limit), null, null);
         }

         protected URLConnection openConnection(URL url) throws IOException
         {
            // Drops the four-character prefix tld:, so tld:/WEB-INF/c.tld gives /WEB-INF/c.tld.
            String uri = url.toExternalForm().substring(4);
            JspContainerRuntimeEnvironmentImpl environment = JspContainerRuntimeEnvironmentImpl.getCurrent();
            URL target = environment != null ? environment.getTagLibraryURL(uri) : null;
            // This fails when there is no current environment or it maps nothing.
            if (target == null)
               throw new FileNotFoundException(url.toExternalForm());
            return target.openConnection();
         }
      };
   }
}
