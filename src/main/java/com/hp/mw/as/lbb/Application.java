package com.hp.mw.as.lbb;

/**
 * An application behind the load-balancing front, known by its context path.
 */
public interface Application
{
   /**
    * @return the context path, e.g. <code>/sample</code>
    */
   public String getContextPath();

   /**
    * @return true if the client's address and host name go to the target
    *         (<code>REMOTE_ADDR</code>, <code>REMOTE_HOST</code>)
    */
   public boolean isRequireHostResolution();
}
