package com.hp.mw.csf;

/**
 * Product description kept in a resource bundle under keys that start with a prefix.
 */
public class ProductDescriptorSupport implements ProductDescriptor
{
   /**
    * @param bundleClassName the class whose bundle holds the description
    * @param keyPrefix the prefix of the description's keys
    */
   public ProductDescriptorSupport(String bundleClassName, String keyPrefix)
   {
      m_bundleClassName = bundleClassName;
      m_keyPrefix = keyPrefix;
   }

   private String m_bundleClassName;
   private String m_keyPrefix;
}
