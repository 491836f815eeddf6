package com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Stores, finds and queries persistable objects.
 */
public interface IPersistenceManager
{
   public static final String CLASS = IPersistenceManager.class.getName();

   /**
    * Performs a named operation on an object.
    *
    * @param methodName the operation (insert, update, delete, ...)
    * @param persObj the object
    */
   void execute(String methodName, IPersistable persObj) throws PersistenceException;

   /** Stores a new object. */
   void insert(IPersistable insert) throws PersistenceException;

   /** Stores the new state of a stored object. */
   void update(IPersistable update) throws PersistenceException;

   /** Removes a stored object. */
   void delete(IPersistable delete) throws PersistenceException;

   /** Adds the related objects the object names as inserted to the stored object. */
   void insertRelated(IPersistable insert) throws PersistenceException;

   /** Stores the related objects the object names as updated. */
   void updateRelated(IPersistable update) throws PersistenceException;

   /** Removes the related objects the object names as deleted from the stored object. */
   void deleteRelated(IPersistable delete) throws PersistenceException;

   /**
    * @param queryTemplate an object holding the values to match
    * @return the one stored object that matches
    * @throws PersistenceException if none or several match
    */
   IPersistable find(IPersistable queryTemplate) throws PersistenceException;

   /**
    * @param queryString the query request
    * @param queryTemplate an object holding the values to match; the results are of its class
    * @return the matching objects
    */
   Collection query(String queryString, IPersistable queryTemplate) throws PersistenceException;

   /**
    * @param queryString an object name and a filter name: <code>Object.filter</code>
    * @param queryParams the filter's arguments by name (String values)
    * @param resultClass the class of the results
    * @return the matching objects
    */
   Collection query(String queryString, Hashtable queryParams, Class resultClass)
      throws PersistenceException;
}
