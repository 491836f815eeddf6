package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * Marks the container objects that stand for a bean instance in a call; the transaction
 * attributes take them.
 */
public interface EjbBeanMarker
{
}
