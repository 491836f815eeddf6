package com.hp.mw.as.session;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A {@link SessionParent} that is also a map of values shared by the group (e.g. the signed-in
 * <code>"SUBJECT"</code>). Child ids are kept by owner name.
 */
public class BasicSessionParent extends HashMap implements SessionParent, Serializable
{
   public static final String CLASS = BasicSessionParent.class.getName();

   /**
    * Creates a parent with no id and no children.
    */
   public BasicSessionParent()
   {
   }

   public String getIdentifier()
   {
      return m_identifier;
   }

   public void setIdentifier(String identifier)
   {
      m_identifier = identifier;
   }

   public String getChildSession(SessionOwner owner)
   {
      return (String)m_children.get(owner.getOwnerName());
   }

   public void addChildSession(SessionOwner owner, String childId)
   {
      m_children.put(owner.getOwnerName(), childId);
   }

   private String m_identifier;
   private HashMap m_children = new HashMap();
}
