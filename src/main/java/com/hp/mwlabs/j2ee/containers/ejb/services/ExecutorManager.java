package com.hp.mwlabs.j2ee.containers.ejb.services;

import com.hp.mw.common.util.Executable;
import com.hp.mwlabs.j2ee.containers.ejb.EjbContainerException;

/**
 * Runs container work on pooled threads.
 */
public interface ExecutorManager
{
   /**
    * @param executable the work
    * @throws EjbContainerException if the work cannot be handed to a thread
    */
   public void execute(Executable executable) throws EjbContainerException;
}
