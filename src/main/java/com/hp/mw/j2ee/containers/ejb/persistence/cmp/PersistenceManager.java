package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

/**
 * The pluggable store of container-managed entity beans: the container hands it each step of an
 * entity's life.
 */
public interface PersistenceManager
{
   /**
    * Tells the manager which entity the next steps are for.
    */
   public void setBean(Entity entity) throws PersistenceException;

   /**
    * Reads the entity's fields from the store (then the bean's ejbLoad).
    */
   public void load(Entity entity) throws PersistenceException;

   /**
    * Writes the entity's fields to the store (after the bean's ejbStore); an entity without a
    * primary key is new: its key is taken from its fields and set.
    */
   public void store(Entity entity) throws PersistenceException;

   public void activate(Entity entity) throws PersistenceException;

   public void passivate(Entity entity) throws PersistenceException;

   /**
    * Removes the entity from the store (after the bean's ejbRemove).
    */
   public void remove(Entity entity) throws PersistenceException;

   /**
    * The instance leaves the container: the bean's unsetEntityContext.
    */
   public void unsetContext(Entity entity) throws PersistenceException;
}
