package com.hp.mw.as.session;

/**
 * The owner of sessions, e.g. a web application.
 */
public interface SessionOwner
{
   /**
    * @return the name of the owner, unique in the server
    */
   public String getOwnerName();

   /**
    * @return the id of this instance of the owner
    */
   public String getOwnerInstanceId();
}
