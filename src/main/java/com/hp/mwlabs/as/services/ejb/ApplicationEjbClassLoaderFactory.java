package com.hp.mwlabs.as.services.ejb;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.ApplicationClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;
import com.hp.mwlabs.j2ee.containers.ejb.services.EjbClassLoaderFactory;

import java.io.File;

/**
 * Makes each bean's class loader below its application's ApplicationClassLoader, as the EJB
 * container service does for session beans, and registers it there.
 */
public class ApplicationEjbClassLoaderFactory implements EjbClassLoaderFactory
{
   public static final String CLASS = ApplicationEjbClassLoaderFactory.class.getName();

   public EjbClassLoader createEjbClassLoader(Application application, File jarFile,
      String ejbClass, int ejbType, boolean hotRedeploy) throws EjbContainerException
   {
      ApplicationClassLoader parent = (ApplicationClassLoader)application.getClassLoader();
      EjbClassLoader loader = new EjbClassLoader(parent, jarFile, ejbClass, ejbType, hotRedeploy);
      parent.addEjbClassLoader(loader);
      return loader;
   }
}
