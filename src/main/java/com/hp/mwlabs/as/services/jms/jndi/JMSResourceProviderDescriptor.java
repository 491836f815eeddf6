package com.hp.mwlabs.as.services.jms.jndi;

import com.hp.mwlabs.j2ee.naming.AbstractResourceProviderDescriptor;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Tells the reference resolver that the JMS provider service serves the References of queues,
 * topics and their connection factories that carry a <code>resource.name</code>.
 */
public class JMSResourceProviderDescriptor extends AbstractResourceProviderDescriptor
{
   public static final String CLASS = JMSResourceProviderDescriptor.class.getName();

   /**
    * The class names of the References served.
    */
   public static final String[] SUPPORTED_RESOURCE_TYPES = { "javax.jms.Queue",
      "javax.jms.Topic", "javax.jms.QueueConnectionFactory", "javax.jms.TopicConnectionFactory" };

   public boolean isResourceSupported(Reference ref)
   {
      String name = ref.getClassName();
      for (int i = 0; name != null && i < SUPPORTED_RESOURCE_TYPES.length; i++)
      {
         if (name.equals(SUPPORTED_RESOURCE_TYPES[i]))
         {
            RefAddr addr = ref.get("resource.name");
            Object value = addr == null ? null : addr.getContent();
            return value instanceof String && ((String)value).trim().length() != 0;
         }
      }
      return false;
   }
}
