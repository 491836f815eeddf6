package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

import java.io.File;

/**
 * Makes the class loader of a bean of a deployed application.
 */
public interface EjbClassLoaderFactory
{
   /**
    * @param application the application, whose class loader is an ApplicationClassLoader
    * @param jarFile the ejb-jar (file or folder) of the bean
    * @param ejbClass the bean class
    * @param ejbType 0 entity, 1 stateful, 2 stateless, 3 message-driven
    * @param hotRedeploy whether the bean's classes are loaded by the bean's own loader
    * @return the bean's class loader, known to the application's class loader
    * @throws EjbContainerException if the loader cannot be made
    */
   public EjbClassLoader createEjbClassLoader(Application application, File jarFile,
      String ejbClass, int ejbType, boolean hotRedeploy) throws EjbContainerException;
}
