/*
 * Holds an application client's settings, which callers supply through setters before calling run.
 * run creates a fresh Application, builds a naming context from the deployment descriptor and its
 * ORB, and installs it for java: lookups. It then calls the stored main method with the stored
 * arguments. The deployment descriptor and main method must be set before run.
 */
package com.hp.mwlabs.j2ee.containers.appclient;

import com.hp.mwlabs.common.naming.spi.url.URLContextManager;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.appclient.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.appclient.jndi.java.javaURLContextFactory;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;

import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.NamingException;

public class AppClient implements Runnable
{
	public static final String CLASS = AppClient.class.getName();
	private String m_location;
	private String m_displayName;
	private String m_mainClass;
	private String m_args[];
	private Method m_mainMethod;
	private DeploymentDescriptor m_deploymentDescriptor;
	private URLContextManager m_manager;
	private Application m_application=null;
	
	public AppClient(){}
	
	public void setLocation (String location)
	{
		m_location=location;
	}
	
	public String getLocation ()
	{
		return m_location;
	}
	
	public void setMainClass (String mainClass)
	{
		m_mainClass=mainClass;
	}
	
	public String getMainClass ()
	{
		return m_mainClass;
	}
	
	public void setCommandLineArgs(String args[])
	{
		m_args=args;
	}
	
	public String[] getCommandLineArgs()
	{
		return m_args;
	}
	
	public void setDeploymentDescriptor(DeploymentDescriptor deploymentDescriptor)
	{
		m_deploymentDescriptor=deploymentDescriptor;
	}
	
	public DeploymentDescriptor getDeploymentDescriptor()
	{
		return m_deploymentDescriptor;
	}

	public final void setURLContextManager(URLContextManager newURLContextManager) {
		m_manager=newURLContextManager;
	}
	
	public final URLContextManager getURLContextManager() {
		return m_manager;
	}
	
	public String getDisplayName(){
		return m_displayName;
	}
	
	public void setDisplayName(String displayName){
		m_displayName=displayName;
	}
	
	public void setMainMethod (Method method)
	{
		m_mainMethod=method;
	}
	
	public Method getMainMethod ()
	{
		return m_mainMethod;
	}
	
	public void run ()
	{
		m_application=new Application(null,null);
	
		// This JVM-wide package prefix makes JNDI resolve java: names through the
		// javaURLContextFactory in this package's jndi.java subpackage.
		System.setProperty("java.naming.factory.url.pkgs","com.hp.mwlabs.j2ee.containers.appclient.jndi");
		try
		{
			Context context=
				J2EEContextFactory.createContext
				(m_deploymentDescriptor,
				 m_deploymentDescriptor.getProprietaryEJBReferenceGroup(),
				 m_application,
				 null,
				 m_deploymentDescriptor.getORB()
				 );
			// Stored statically in the factory, so every later java: lookup in this JVM sees this
			// context.
			javaURLContextFactory.setContext(context);
		}
		catch (NamingException e)
		{
			// Without its java: context the client's lookups would fail, so it does not run.
			e.printStackTrace();
			return;
		}
		
		try
		{
			// A null target invokes a static method, and wrapping m_args in an Object array passes
			// the whole String array as main's single parameter.
			m_mainMethod.invoke(null,new Object [] {m_args});
		}
		catch (Exception e)
		{
			// Failures from main are printed, not rethrown, so run still returns normally to its
			// caller.
			e.printStackTrace();
		}
	}
	
	public String toString()
	{           			
		// Command-line arguments and the deployment descriptor are left out of this text.
		StringBuffer buffer=new StringBuffer();
		buffer.append (CLASS).append("[");		
		buffer.append ("displayName=").append(m_displayName).append(", ");		
		buffer.append ("location=").append(m_location).append(", ");
		buffer.append ("Main-Class=").append(m_mainClass).append(", ");
		buffer.append ("mainMethod=").append(m_mainMethod).append("]");
		return buffer.toString();
	}
}
