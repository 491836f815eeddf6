package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.ProprietaryEJBDescriptor;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The default container settings of each kind of bean, which a bean's entry in hp-ejb-jar.xml
 * overrides. Built from the EJB container's configuration element, whose children
 * <code>session</code>, <code>entity</code> and <code>message-driven</code> hold
 * <code>property</code> elements (attributes <code>name</code> and <code>value</code>).
 */
public class EjbConfigurationRepository
{
   public static final String CLASS = EjbConfigurationRepository.class.getName();

   /**
    * @param configuration the container's configuration element, or null for the built-in
    *    defaults
    */
   public EjbConfigurationRepository(Element configuration)
   {
      m_session = read(configuration, "session");
      m_entity = read(configuration, "entity");
      m_message = read(configuration, "message-driven");
   }

   /**
    * @return the defaults of session beans
    */
   public EjbConfiguration getSessionConfiguration()
   {
      return m_session;
   }

   /**
    * @return the defaults of entity beans
    */
   public EjbConfiguration getEntityConfiguration()
   {
      return m_entity;
   }

   /**
    * @return the defaults of message-driven beans
    */
   public EjbConfiguration getMessageConfiguration()
   {
      return m_message;
   }

   private static EjbConfiguration read(Element configuration, String kind)
   {
      Properties defaults = new Properties();
      defaults.setProperty("poolCacheLimit", "10");
      defaults.setProperty("poolInitialSize", "0");
      defaults.setProperty("poolUseReaper", "false");
      defaults.setProperty("poolReapAsync", "false");
      if (kind.equals("message-driven"))
      {
         // message-driven beans: instances idle for ever, one message per server session,
         // failover off (when on: retried every minute, after five tries every five minutes)
         defaults.setProperty("poolIdleTimeout", "0");
         defaults.setProperty("useConnectionConsumer", "false");
         defaults.setProperty("maxMessages", "1");
         defaults.setProperty("maxServerSessions", "10");
         defaults.setProperty("serverSessionIdleTimeout", "0");
         defaults.setProperty("connectionFailoverEnabled", "false");
         defaults.setProperty("initialDelay", "60000");
         defaults.setProperty("secondaryDelay", "300000");
         defaults.setProperty("initialAttempts", "5");
         defaults.setProperty("maxAttempts", "-1");
      }
      Element element = configuration == null ? null
         : DomUtils.getFirstChildElementByTagName(configuration, kind);
      return ProprietaryEJBDescriptor.newDescriptor(null, element, defaults);
   }

   private EjbConfiguration m_session;
   private EjbConfiguration m_entity;
   private EjbConfiguration m_message;
}
