package com.hp.mwlabs.as.services.jms.providers;

import com.hp.mwlabs.as.services.jms.config.HpmsInitializationConfig;

/**
 * This interface must be implemented by providers that would like to receive notification of being used with HPMS Container Local Transport.
 * @see HpmsInitializationConfig
 */
public interface HpmsLocalTransportInitialization
{
	/**
	 * HpmsProvider keeps the context from this config and sets it in the layer it pushes on its
	 * first call.
	 */
	public void configure(HpmsInitializationConfig config);
}
