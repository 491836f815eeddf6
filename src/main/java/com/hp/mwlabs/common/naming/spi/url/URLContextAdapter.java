package com.hp.mwlabs.common.naming.spi.url;

import javax.naming.Context;

/**
 * The context that a {@link URLContextProvider} gives for one URL scheme. It takes full URL
 * names (such as <code>java:comp/env/x</code>) as well as names relative to itself.
 */
public interface URLContextAdapter extends Context
{
}
