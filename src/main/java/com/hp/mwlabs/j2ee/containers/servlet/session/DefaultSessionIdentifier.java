package com.hp.mwlabs.j2ee.containers.servlet.session;

import java.io.Serializable;

/**
 * Names a session by its owner (the web application) and its id with that owner.
 */
public class DefaultSessionIdentifier implements Serializable
{
   public static final String CLASS = DefaultSessionIdentifier.class.getName();

   /**
    * @param ownerName the name of the owner
    * @param sessionId the id of the session
    */
   public DefaultSessionIdentifier(String ownerName, String sessionId)
   {
      m_ownerName = ownerName;
      m_sessionId = sessionId;
   }

   /**
    * @return the name of the owner
    */
   public String getOwnerName()
   {
      return m_ownerName;
   }

   public String toString()
   {
      return m_ownerName + "/" + m_sessionId;
   }

   private String m_ownerName;
   private String m_sessionId;
}
