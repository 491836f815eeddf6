package com.hp.mw.common.util;

/**
 * Kernel service that runs pieces of work on its own threads.
 */
public interface Executor
{
   /**
    * Runs the work on a thread of the executor.
    *
    * @param executable the work
    * @param context properties of the work
    * @throws ExecutionException if the work cannot be taken
    */
   public void execute(Executable executable, ExecutionContext context)
      throws ExecutionException;
}
