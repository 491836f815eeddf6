package com.hp.mwlabs.j2ee.containers.ejb;

/**
 * The wrapper of a container-managed entity bean's fields, as a bean object holds it.
 */
public interface IEntityCmpWrapper
{
}
