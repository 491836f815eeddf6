package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.xml.DomUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * A web application's HP deployment descriptor, <code>WEB-INF/hp-web.xml</code>: a
 * <code>web-container</code> element whose settings override the container's for that
 * application.
 */
public class HPDeploymentDescriptor
{
   public static final String CLASS = HPDeploymentDescriptor.class.getName();

   /**
    * The place of the descriptor in a web application.
    */
   public static final String LOCATION = "WEB-INF/hp-web.xml";

   /**
    * Reads the descriptor.
    *
    * @param location where the descriptor is
    * @throws Exception if it cannot be read or is not a <code>web-container</code> element
    */
   public HPDeploymentDescriptor(URL location) throws Exception
   {
      m_location = location;
      InputStream in = location.openStream();
      try
      {
         m_webContainer = new WebContainer(DomUtils.parse(in).getDocumentElement());
      }
      finally
      {
         in.close();
      }
   }

   /**
    * @return where the descriptor is
    */
   public URL getLocation()
   {
      return m_location;
   }

   /**
    * @return the <code>web-container</code> settings
    */
   public WebContainer getWebContainer()
   {
      return m_webContainer;
   }

   private URL m_location;
   private WebContainer m_webContainer;
}
