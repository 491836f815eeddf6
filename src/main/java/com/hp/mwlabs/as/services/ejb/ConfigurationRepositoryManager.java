package com.hp.mwlabs.as.services.ejb;

/**
 * The settings of the EJB container service that its parts read: the one in force is set by the
 * service when it is initialized.
 */
public class ConfigurationRepositoryManager
{
   public static final String CLASS = ConfigurationRepositoryManager.class.getName();

   /**
    * @param hotReDeployment whether changed archives are redeployed
    */
   public ConfigurationRepositoryManager(boolean hotReDeployment)
   {
      m_hotReDeployment = hotReDeployment;
   }

   /**
    * @return the settings of the EJB container service; hot redeployment on before it is set
    */
   public static ConfigurationRepositoryManager getServiceDefault()
   {
      return s_serviceDefault;
   }

   /**
    * @param settings the settings of the EJB container service
    */
   public static void setServiceDefault(ConfigurationRepositoryManager settings)
   {
      s_serviceDefault = settings;
   }

   /**
    * @return whether changed archives are redeployed, so that each bean has its own class loader
    */
   public boolean supportsHotReDeployment()
   {
      return m_hotReDeployment;
   }

   private static volatile ConfigurationRepositoryManager s_serviceDefault =
      new ConfigurationRepositoryManager(true);
   private boolean m_hotReDeployment;
}
