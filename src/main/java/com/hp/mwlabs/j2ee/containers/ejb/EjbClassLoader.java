package com.hp.mwlabs.j2ee.containers.ejb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.common.lang.GenericClassLoader;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A class loader created by the container for loading the classes of
 * a single EJB bean instance from its archive.
 */
public class EjbClassLoader extends GenericClassLoader
{
  /**
   * Indicates whether this EjbClassLoader supports hot deployment.
   */
  private boolean m_supportHotDeployment = false;
  
  /**
   * The name of the EJB bean instance using this class loader.
   */
  private String m_beanName = null;

  /**
   * The type of the EJB bean instance using this class loader.
   */
  private int m_ejbType = -1;


  /**
   * A set of class names of possible auto-generated classes that are used in an EJB container.  This set 
   * is provided for quick lookup when an EJB bean instance attempts to load these classes at runtime.
   */
  private Set m_generatedBeanClassNames = new HashSet();  


  /**
   * Message pattern for the File constructors: {0} is the bean name, {1} the exception text.
   */
  private static final String EXCEPTION_MESSAGE = "Could not create EjbClassLoader for EJB bean instance {0} due to exception: {1}";

  private static final String CLASS = 
    com.hp.mwlabs.j2ee.containers.ejb.EjbClassLoader.class.getName();

  private static Logger m_logger = LogChannelFactory.getChannel(
                                   "ejbContainer" ).getLogger();

  /**
   * Creates an EjbClassLoader instance for loading EJB bean related classes for a given
   * EJB bean instance of specified type.
   *
   * @param parent the parent class loader.
   * @param jarFileName The full name of the jar file for this EJB bean instance.
   * @exception EjbContainerException thrown indicating error when creating this class loader. 
   */
  public EjbClassLoader( ApplicationClassLoader parent,  String jarFileName, 
                         String beanName, int ejbType, boolean hotDeployment ) throws 
                                                                               EjbContainerException
  {
    super( parent );
    // -1 is the unset value of m_ejbType, so callers must pass a real type. This check runs before
    // any archive is added.
    if( beanName == null || ejbType == -1 )
    {
      throw new EjbContainerException( ResourceManager.getString( CLASS, "nullMethodParameter" ) );
    }
    try
    {
       // If the archive cannot be added, construction stops with the exception text in the
       // message, and no fields are set.
       addArchive( jarFileName );
    }
    catch( Exception e)
    {      
       throw new EjbContainerException( ResourceManager.formatString( CLASS, "unknownException", EXCEPTION_MESSAGE, beanName, e.toString() ) );
    }
    // Stored trimmed because attemptInternalLoad compares it with the trimmed requested name, and
    // the generated names are built from it.
    m_beanName = beanName.trim();
    m_ejbType = ejbType;      
    m_supportHotDeployment = hotDeployment;    
    // Type 3 has no generated classes.
    if( m_supportHotDeployment && m_ejbType != 3 )
    {
      // Without hot deployment the name set stays empty, because attemptInternalLoad never
      // consults it then.
      createClassNames();
    }
    return;
  }

 /**
   * Creates an EjbClassLoader instance for loading EJB bean related classes for a given
   * EJB bean instance of specified type.
   *
   * @param parent the parent class loader.
   * @param jarFile The jar file for this EJB bean instance.
   * @exception EjbContainerException thrown indicating error when creating this class loader. 	
   */
  public EjbClassLoader( ApplicationClassLoader parent, File jarFile, String beanName, int ejbType, boolean hotDeployment ) throws EjbContainerException
  {
    super( parent );
    try
    {
       addArchive( jarFile );
    }
    catch( Exception e)
    {      
       throw new EjbContainerException( ResourceManager.formatString( CLASS, "unknownException",  EXCEPTION_MESSAGE, beanName, e.toString() ) );
    }
    m_beanName = beanName.trim();
    m_ejbType = ejbType;      
    m_supportHotDeployment = hotDeployment;    
    if( m_supportHotDeployment && m_ejbType != 3 )
    {
      createClassNames();
    }
    return;
  }

  /**
   * Handles requests passed in from elsewhere. It only looks inside this loader and never
   * delegates further. loadClass(String, boolean) hands this loader to the parent as delegate, so
   * a request routed back to its origin fails here instead of looping.
   */
  Class loadClass( String className, EjbClassLoader delegate ) throws ClassNotFoundException
  {
    // Refuse to load on behalf of this same loader.
    Class clazz = null;
    if( equals( delegate ) )
    {
      throw new ClassNotFoundException( "Delegate will not attempt to load " + className + " for parent." );
    }		   
    if( ( clazz = attemptInternalLoad( className ) ) != null )
    {
      return clazz;
    }
    else
    {
      throw new ClassNotFoundException( className );
    }
  }

  /**
   * Load a class.
   * Classes owned by this loader are loaded here first; all others are
   * delegated to the parent application class loader.
   *
   * @param className name of class getting loaded
   * @return the loaded class
   * @exception ClassNotFoundException if the class cannot be found.
   */
   public Class loadClass( String className ) throws ClassNotFoundException
   {
     // By default the class is loaded without linking.
     return loadClass( className, false );
   }

  /**
   * Load a class.
   * Classes owned by this loader are loaded here first; all others are
   * delegated to the parent application class loader.
   *
   * @param className name of class getting loaded
   * @param resolveFlag flag telling whether class should be linked after loading
   * @return the loaded class
   * @exception ClassNotFoundException if the class cannot be found.
   */
  public Class loadClass( String className, boolean resolveFlag ) throws ClassNotFoundException
  {
    Class clazz = null;
    // First check if the request is for a bean instance owned by this EjbClassLoader.
    // If it is, attempt to search this class loader only for this bean instance and its 
    // supporting classes for this specific type of EJB bean instance.	  
    // If it is not, then delegate up the chain.
    clazz = attemptInternalLoad( className );
    // Child-first only for this bean's own classes. Everything else, and owned classes missing
    // from the archive, goes to the parent with this loader as delegate. The parent must be an
    // ApplicationClassLoader.
    if(clazz == null)
    {
      clazz = ((ApplicationClassLoader)getParent()).loadClass( className, this );
    }

    // link the class if requested
    if( resolveFlag )
    {
      resolveClass( clazz );
    }
    m_logger.log(LogConstants.LOG_LEVEL_FLOW, "returningClass", 
                   clazz, clazz.getClassLoader());
    return clazz;
  }

  /**
   * Specifies if this EjbClassLoader will check if a specified class name needs 
   * to be loaded internally by this EjbClassLoader or not.
   * @param className The name of the class that may need to be loaded internally or not.
   * @return null if the class cannot be loaded internally. If not null, the return 
   * value will be the class actually loaded.
   */
  private Class attemptInternalLoad( String className )
  {
    if( className == null )
    {
      return null;
    }
    String trimmed = className.trim();
    // A class this loader already defined is returned as is; defining the same name twice in one
    // loader raises LinkageError.
    Class clazz = findLoadedClass( trimmed );
    if( clazz == null )
    {
      // Only attempt to load the class if this class loader supports hot deployment.
      if( m_supportHotDeployment )
      {
        // Check if the className is the name of the bean instance associated with this class loader
        // or one of its auto-generated classes.
        if( m_beanName.equals( trimmed ) || m_generatedBeanClassNames.contains( trimmed ) )
        {
          try 
          {
            // Only the bean class and its generated classes come from this loader's archive. A
            // miss falls through to null so the caller can delegate.
            return findClass( className );
          } 
          catch( ClassNotFoundException e ) 
          {
            // return null because it was not found.
          }
        }
      }
    }
    else
    {
      return clazz;
    }
    // return null to indicate class cannot be loaded internally by this class loader.
    return null;
  }

  /**
   * Creates the names of internally generated classes that will be loaded by this class loader.
   */  
  private void createClassNames()
  {
    // Each name is the trimmed bean name plus a fixed suffix. For example, bean "Account" of type
    // 0 gives "AccountHome_Impl" and "Account_CmpWrapper". Types 1 and 2 put "Stateful" or
    // "Stateless" before the suffix. Any other type adds nothing, so only the bean class itself is
    // loaded here. Requested names must match exactly.
    switch( m_ejbType )
    { 
      case 0: // entity beans
        m_generatedBeanClassNames.add( m_beanName + "InstanceContainer_Impl" );
        m_generatedBeanClassNames.add( m_beanName + "Remote_DelegatorImpl" );
        m_generatedBeanClassNames.add( m_beanName + "Local_DelegatorImpl" );
        m_generatedBeanClassNames.add( m_beanName + "Home_Impl" );
        m_generatedBeanClassNames.add( m_beanName + "LocalHome_DelegatorImpl" ); 
        m_generatedBeanClassNames.add( m_beanName + "Home_DelegatorImpl" ); 				
        m_generatedBeanClassNames.add( m_beanName + "_CmpWrapper" ); 
        m_generatedBeanClassNames.add( m_beanName + "Remote_DelegatorProxyImpl" );
        m_generatedBeanClassNames.add( m_beanName + "Local_DelegatorProxyImpl" );
        break;
      case 1: // stateful session beans
        m_generatedBeanClassNames.add( m_beanName + "StatefulInstanceContainer_Impl" );
        m_generatedBeanClassNames.add( m_beanName + "StatefulRemote_DelegatorImpl" );
        m_generatedBeanClassNames.add( m_beanName + "StatefulLocal_DelegatorImpl" );
        m_generatedBeanClassNames.add( m_beanName + "StatefulHome_Impl" );
        m_generatedBeanClassNames.add( m_beanName + "StatefulLocalHome_DelegatorImpl" ); 
        m_generatedBeanClassNames.add( m_beanName + "StatefulHome_DelegatorImpl" ); 
        break;
      case 2: // stateless session beans
        m_generatedBeanClassNames.add( m_beanName + "StatelessInstanceContainer_Impl" );
        m_generatedBeanClassNames.add( m_beanName + "StatelessRemote_DelegatorImpl" );
        m_generatedBeanClassNames.add( m_beanName + "StatelessLocal_DelegatorImpl" );
        m_generatedBeanClassNames.add( m_beanName + "StatelessHome_Impl" );
        m_generatedBeanClassNames.add( m_beanName + "StatelessLocalHome_DelegatorImpl" ); 
        m_generatedBeanClassNames.add( m_beanName + "StatelessHome_DelegatorImpl" ); 
        break;
      default: 
        break;
    }
  }  

  /**
   * Creates an EjbClassLoader instance for loading EJB bean related classes for a given
   * EJB bean instance of specified type.
   *
   * @param parent the parent class loader.
   * @param jarFile The jar file for this EJB bean instance.
   * @exception EjbContainerException thrown indicating error when creating this class loader. 
   */  
  protected EjbClassLoader( ClassLoader parent, File jarFile, String beanName, int ejbType, boolean hotDeployment ) throws
                                                                                          EjbContainerException
  {
    // Accepts any parent class loader, but loadClass(String, boolean) delegates through a cast of
    // getParent() to ApplicationClassLoader.
    super( parent );
    if( beanName == null || ejbType == -1 )
    {
      throw new EjbContainerException( ResourceManager.getString( CLASS, "nullMethodParameter" ) );
    }
    try
    {
       addArchive( jarFile );
    }
    catch( Exception e)
    {      
       throw new EjbContainerException( ResourceManager.formatString( CLASS, "unknownException",  EXCEPTION_MESSAGE, beanName, e.toString() ) );
    }
    m_beanName = beanName.trim();
    m_ejbType = ejbType;      
    m_supportHotDeployment = hotDeployment;    
    if( m_supportHotDeployment && m_ejbType != 3 )
    {
      createClassNames();
    }
    return;  
  }
}
