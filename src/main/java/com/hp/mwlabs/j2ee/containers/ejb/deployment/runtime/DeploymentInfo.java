package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mwlabs.j2ee.Application;

import java.io.File;

/**
 * One ejb-jar of an application being deployed: the application, the jar and its two
 * descriptors.
 */
public class DeploymentInfo
{
   public static final String CLASS = DeploymentInfo.class.getName();

   /**
    * @param application the application
    * @param jarFile the ejb-jar as it is loaded (file or folder)
    * @param standard its ejb-jar.xml
    * @param proprietary its hp-ejb-jar.xml
    */
   public DeploymentInfo(Application application, File jarFile,
      EjbJarDeploymentDescriptor standard, HpmwDeploymentDescriptor proprietary)
   {
      m_application = application;
      m_jarFile = jarFile;
      m_standard = standard;
      m_proprietary = proprietary;
   }

   public Application getApplication()
   {
      return m_application;
   }

   public File getJarFile()
   {
      return m_jarFile;
   }

   public EjbJarDeploymentDescriptor getStandardDescriptor()
   {
      return m_standard;
   }

   public HpmwDeploymentDescriptor getProprietaryDescriptor()
   {
      return m_proprietary;
   }

   private Application m_application;
   private File m_jarFile;
   private EjbJarDeploymentDescriptor m_standard;
   private HpmwDeploymentDescriptor m_proprietary;
}
