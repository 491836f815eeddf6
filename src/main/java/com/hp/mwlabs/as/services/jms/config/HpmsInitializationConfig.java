package com.hp.mwlabs.as.services.jms.config;

import com.hp.mw.csf.ServiceContext;

/**
 * Class that contains the HPMS Container service context for initialization and access scoping with a JMS provider.
 * @see com.hp.mwlabs.as.services.jms.providers.HpmsProvider
 */
public class HpmsInitializationConfig
{
	/**
	 * Package-private, so other classes in this package can read or replace it without going
	 * through the getter.
	 */
	ServiceContext m_serviceContext=null;

	/**
	 *  Constructor for an HpmsInitializationConfig instance.
	 * @param serviceContext <code>ServiceContext</code> for JMS Container service access.
	 */
	public HpmsInitializationConfig(ServiceContext serviceContext)
	{
		// Stored as given; a null context is accepted here and later handed back unchanged by
		// getServiceContext.
		m_serviceContext=serviceContext;
	}

	/**
	 * Get the <code>ServiceContext</code> reference for the HPMS Container JMS Service.
	 * @return <code>ServiceContext</code> reference for the JMS Container service.
	 */
	public ServiceContext getServiceContext()
	{
		return m_serviceContext;
	}
}
