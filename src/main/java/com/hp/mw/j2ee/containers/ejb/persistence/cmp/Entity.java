package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * A container-managed entity as its persistence manager sees it: the bean instance, its context
 * and its primary key.
 */
public interface Entity
{
   public void setPK(Object pk) throws PersistenceException;

   public Object getPK();

   public EntityBean getEntityBean();

   public void setEntityBean(EntityBean entityBean) throws PersistenceException;

   public EntityContext getEntityContext();

   public void setEntityContext(EntityContext entityContext) throws PersistenceException;
}
