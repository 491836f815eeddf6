package com.hp.mw.as.session;

/**
 * A session that groups one child session for each owner: the single sign-on session.
 */
public interface SessionParent
{
   /**
    * @return the id under which the parent is kept
    */
   public String getIdentifier();

   /**
    * @param identifier the id under which the parent is kept
    */
   public void setIdentifier(String identifier);

   /**
    * @param owner an owner
    * @return the id of the owner's child session, or null if it has none
    */
   public String getChildSession(SessionOwner owner);

   /**
    * @param owner an owner
    * @param childId the id of the owner's child session
    */
   public void addChildSession(SessionOwner owner, String childId);
}
