package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

/**
 * Marks an object that a persistence manager ({@link IPersistenceManager}) can store, find and
 * query.
 */
public interface IPersistable
{
   public static final String CLASS = IPersistable.class.getName();
}
