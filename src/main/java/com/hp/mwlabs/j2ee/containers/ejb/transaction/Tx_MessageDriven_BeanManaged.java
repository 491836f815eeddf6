package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;

/**
 * Bean-managed transaction handling for a message-driven bean: the bean begins and ends its own
 * transactions; one it leaves open is rolled back. The session is ended as for NotSupported.
 */
public class Tx_MessageDriven_BeanManaged extends Tx_MessageDriven_NotSupported
{
   private static final String CLASS = Tx_MessageDriven_BeanManaged.class.getName();

   public Tx_MessageDriven_BeanManaged()
   {
      m_transAttribCode = 6;
   }

   public void commitOps(EjbBeanMarker p_ebm)
   {
      rollbackOpenTransaction();
      super.commitOps(p_ebm);
   }

   public void rollbackOps(EjbBeanMarker p_ebm, Throwable p_throwable, int p_methClStubType)
   {
      rollbackOpenTransaction();
      super.rollbackOps(p_ebm, p_throwable, p_methClStubType);
   }

   private void rollbackOpenTransaction()
   {
      try
      {
         if (m_tm.getTransaction() != null)
         {
            m_logger.warn("beanTxLeftOpen");
            m_tm.rollback();
         }
      }
      catch (Exception e)
      {
         m_logger.warn("rollbackException", e.toString());
      }
   }
}
