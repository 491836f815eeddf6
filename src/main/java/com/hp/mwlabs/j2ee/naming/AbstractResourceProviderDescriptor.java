package com.hp.mwlabs.j2ee.naming;

import javax.naming.Reference;

/**
 * Base of the resource provider descriptors.
 */
public abstract class AbstractResourceProviderDescriptor implements ResourceProviderDescriptor
{
   public abstract boolean isResourceSupported(Reference ref);
}
