package com.hp.mwlabs.j2ee.resource.jmx;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Product;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;

import javax.naming.Context;
import javax.naming.Reference;

public class MBeanServerResourceProvider extends
		AbstractResourceProvider implements Product {

	private String CLASS = MBeanServerResourceProvider.class.getName();
	private ProductDescriptor m_productDescriptor;

	/**
	 *  Returns a {code ResourceProviderDescriptor} describing
	 *  this <code>MBeanServerResourceProvider</code>.
	 *  
	 *  @param conf <code>Configuration</code>.
	 *  @return a {code ResourceProviderDescriptor} describing
	 *  this <code>MBeanServerResourceProvider</code>.
	 */   
	public ResourceProviderDescriptor getResourceProviderDescriptor(Configuration conf)
	{
		return new MBeanServerProviderDescriptor();
	}

	/**
	 *  Returns a resource based on the provided {code Reference}
	 *  that describes the resource and {code Context} that 
	 *  can be used to access other objects in the naming system.
	 *  
	 *  @param ref {code Reference} that describes the resource.
	 *  @param ctx {code Context} that can be used to access other objects
	 *  in the naming system.
	 *  @return a resource based on the provided {code Reference}
	 *  that describes the resource and {code Context} that 
	 *  can be used to access other objects in the naming system.
	 */   
	public Object getResource(Reference ref, Context ctx)
	{
		if(ref.getClassName().equals("javax.management.MBeanServer"))
		{
			return super.m_context.getAgent();
		} 
		return null;
	}

	/**
	 *  Initialize this <code>MBeanServerResourceProvider</code>
	 *  for use by the CSFramework.
	 *  
	 *  @exception ServiceException if the initialization failed.
	 */   
	protected void initResource() throws ServiceException
	{
	}

	/**
	 *  Release all resources associated with this <code>MBeanServerResourceProvider</code>
	 *  that were bound to the CSFramework.
	 *  
	 *  @exception ServiceException if the cleanup failed.
	 */   
	protected void cleanupResource() throws ServiceException
	{
	}

	/**
	 *  Returns the {code ProductDescriptor} describing this
	 *  <code>MBeanServerResourceProvider</code>.
	 *  
	 *  @return the <code>ProductDescriptor</code> describing this
	 *  <code>MBeanServerResourceProvider</code>.
	 */   
	public ProductDescriptor getProductDescriptor()
	{   
		if(m_productDescriptor == null)
			m_productDescriptor = new ProductDescriptorSupport(CLASS, "product"); 
		return m_productDescriptor;
	}
}
