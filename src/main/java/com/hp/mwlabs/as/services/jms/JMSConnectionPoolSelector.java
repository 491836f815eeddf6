package com.hp.mwlabs.as.services.jms;

import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;
import com.hp.mwlabs.common.util.objectpool.ObjectSelector;

/**
 * Chooses the pooled connection for a request: the first one of an equal key that is still valid
 * and can take another session. Proxies share a vendor connection this way; where none fits, the
 * pool makes a new connection.
 */
public class JMSConnectionPoolSelector implements ObjectSelector
{
   public static final String CLASS = JMSConnectionPoolSelector.class.getName();

   public ObjectPoolEntry select(ObjectRequest request, ObjectPoolEntry[] candidates)
   {
      for (int i = 0; candidates != null && i < candidates.length; i++)
      {
         JMSServiceConnection conn =
            (JMSServiceConnection)((ObjectDescription)candidates[i]).getObject();
         if (conn != null && conn.isValid() && conn.hasAvailableSessions())
            return candidates[i];
      }
      return null;
   }
}
