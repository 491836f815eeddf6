package com.hp.mwlabs.j2ee.naming;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * A service that gives resources for resource References.
 */
public interface ResourceProvider
{
   /**
    * @param ref the Reference that describes the resource
    * @param ctx a context through which other objects of the naming system can be reached
    * @return the resource, or null
    */
   public Object getResource(Reference ref, Context ctx);
}
