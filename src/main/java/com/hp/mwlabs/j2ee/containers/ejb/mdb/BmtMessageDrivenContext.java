package com.hp.mwlabs.j2ee.containers.ejb.mdb;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import javax.transaction.UserTransaction;

/**
 * Context for bean-managed beans: the bean demarcates its transactions with the server's
 * UserTransaction, so the container's rollback state is not its to read or set.
 */
public class BmtMessageDrivenContext extends MessageDrivenContext
{
   public static final String CLASS = BmtMessageDrivenContext.class.getName();

   public UserTransaction getUserTransaction()
   {
      return ServiceRepository.getUserTransaction();
   }

   public boolean getRollbackOnly()
   {
      throw new IllegalStateException(ResourceManager.getString(CLASS, "beanManaged"));
   }

   public void setRollbackOnly()
   {
      throw new IllegalStateException(ResourceManager.getString(CLASS, "beanManaged"));
   }
}
