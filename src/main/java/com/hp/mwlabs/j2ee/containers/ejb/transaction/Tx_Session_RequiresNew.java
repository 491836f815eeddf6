/*
 * Runs the RequiresNew transaction attribute for session beans: setupOps suspends whatever
 * transaction the caller holds, keeps it on the bean's session context and begins a new one,
 * marking that a commit is owed. commitOps later commits that new transaction, or rolls it back if
 * it was marked rollback-only, and then resumes the kept caller transaction. rollbackOps instead
 * rolls back, resumes the caller transaction, discards the bean instance and passes the problem to
 * rethrowException. The context's client transaction and commit-required flag carry state between
 * these calls, so setupOps has to run before either of the other two.
 */
package com.hp.mwlabs.j2ee.containers.ejb.transaction;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.containers.ejb.EjbBeanMarker;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbBean;
import com.hp.mwlabs.j2ee.containers.ejb.SessionEjbContext;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.SessionDescriptor;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
	Implementation of the RequiresNew transaction attribute within session beans.
		@see TransactionAttribute
 */
public class Tx_Session_RequiresNew extends TransactionAttribute{
	
	protected static Logger 				m_logger					= LogChannelFactory.getChannel( "ejbContainer" ).getLogger();
	// messages are looked up under the entity variant of this attribute
	private	static final String 			CLASS						= Tx_Entity_RequiresNew.class.getName();
	
	public Tx_Session_RequiresNew()
	{
		m_transAttribCode	= 3;
	}
	
	public void commitOps( EjbBeanMarker ejbBean ) throws RemoteException
	{
		SessionEjbBean 			sessionBean		= (SessionEjbBean) ejbBean;
		SessionEjbContext 		ejbContext		= sessionBean.getSessionEjbContext();
		RemoteException			failure			= null;
		
		if ( ejbContext.isCommitRequired() )
		{
			// The flag is cleared before committing, so a later commitOps on the same context does
			// not try to end the transaction again, even when this commit fails.
			ejbContext.setCommitRequired( false );
			try
			{
				// A transaction marked rollback-only cannot commit, so it is rolled back here and
				// no error is raised.
				if ( m_tm.getStatus() != Status.STATUS_MARKED_ROLLBACK )
				{
					m_logger.info( "comittingTx" );
					m_tm.commit();
				}
				else
					m_tm.rollback();
			}
			catch ( Exception e )
			{
				m_logger.info( "commitTxException", e );
				// thrown once the caller's transaction is resumed, which a failed commit allows too
				failure = new java.rmi.RemoteException( ResourceManager.formatString( CLASS, "commitTxException", "commit raised exception {0}", e ) );
			}
		}
		
		// The caller's transaction is resumed even after a failed commit, so the caller gets its
		// transaction back before any error reaches it.
		if ( ejbContext.getClientTransaction() != null )
		{
			try
			{
				m_tm.resume( ejbContext.getClientTransaction() );
				m_logger.info( "clientTxResumed" );
				// Clearing the kept transaction stops a later commitOps from resuming it a second
				// time.
				ejbContext.setClientTransaction( null );
			}
			catch ( SystemException e )
			{
				m_logger.debug( "resumeTxException", e );
				throw new java.rmi.RemoteException( ResourceManager.formatString( CLASS, "resumeTxException", "Error resuming transaction: {0}", e ) );
			}
		}
		// The commit failure is thrown only here, after resuming. If resuming also failed, that
		// exception was thrown instead and this one is dropped.
		if ( failure != null )
			throw failure;
	}
	
	
	public void setupOps( EjbBeanMarker ejbBean, int interfaceType ) throws RemoteException
	{
		SessionEjbBean 			sessionBean		= (SessionEjbBean) ejbBean;
		SessionEjbContext 		ejbContext		= sessionBean.getSessionEjbContext();
		SessionDescriptor 		sessionDescriptor	= (SessionDescriptor) sessionBean.getDeploymentDescriptor();
		
		// A stateful bean must not still hold a bean-managed transaction
		if ( sessionDescriptor.isStateful() && (ejbContext.getBeanTransaction() != null ) )
		{
			m_logger.debug( "invokedWithBeanTx" );
			throw new java.rmi.RemoteException( ResourceManager.getString( CLASS, "invokedWithBeanTx" ) );
		}
		
		// JTA suspend returns null when no transaction is active, so a null client transaction
		// means the caller had none.
		try { ejbContext.setClientTransaction( m_tm.suspend() ); }
		catch ( SystemException e )	
		{
			m_logger.debug( "suspendTxException", e );
			throw new java.rmi.RemoteException( ResourceManager.formatString( CLASS, "suspendTxException", "suspend raised exception: {0}", e ) );
			}
		
		// now we have to start a new transaction
		if ( ejbContext.getClientTransaction() == null )	m_logger.info( "noClientTx" );
		else												m_logger.info( "clientTx" );
		
		m_logger.info( "instantiateTx" );
		try
		{
			m_tm.begin();
			// The flag is set only once begin has succeeded, so commitOps never commits a
			// transaction that was not started.
			ejbContext.setCommitRequired(	true );
		}
		catch ( NotSupportedException e )
		{
			// Because setup failed, the caller's transaction is handed back here before the error
			// is thrown.
			resumeClientTransaction( ejbContext );
			m_logger.debug( "noNestedTx", e );
			throw new RemoteException( ResourceManager.formatString( CLASS, "noNestedTx", "Nested Transactions Not Supported : {0}", e ) );
		}
		catch ( SystemException e )
		{
			resumeClientTransaction( ejbContext );
			m_logger.debug( "cantInstantiateTx", e );
			throw new RemoteException( ResourceManager.formatString( CLASS, "cantInstantiateTx", "can't initiate a transaction", e ) );
		}
		
		// bring the session synchronization in line with the new transaction
		ejbContext.getSessionSynchronization().evaluateSynchState();
	}
	
	/**
	 * Gives the caller back the transaction that setupOps suspended when no new one could be
	 * begun: a failed setup ends the call without commitOps or rollbackOps.
	 */
	private void resumeClientTransaction( SessionEjbContext ejbContext )
	{
		try
		{
			if ( ejbContext.getClientTransaction() != null )
				m_tm.resume( ejbContext.getClientTransaction() );
			ejbContext.setClientTransaction( null );
		}
		catch ( Exception e ) { m_logger.debug( "resumeTxException", e ); }
	}
	
	public void rollbackOps( EjbBeanMarker ejbBean, Throwable problem, int interfaceType ) throws RemoteException
	{
		SessionEjbBean 			sessionBean		= (SessionEjbBean) ejbBean;
		Transaction 			tx				= null;
		
		SessionEjbContext 		ejbContext		= sessionBean.getSessionEjbContext();
		try 
		{
			tx = m_tm.getTransaction();
			// With no current transaction there is nothing to roll back, and the session
			// synchronization is left as it is.
			if ( tx != null )
			{
				m_tm.rollback();
				sessionBean.getSessionEjbContext().getSessionSynchronization().reset();
			}
			
			if ( ejbContext.getClientTransaction() != null )
				m_tm.resume( ejbContext.getClientTransaction() );
		}
		catch ( javax.transaction.SystemException e ) { m_logger.debug( "rollbackException", e ); }
		// The bean is discarded and the problem rethrown even when rollback or resume failed,
		// since that SystemException is only logged.
		sessionBean.discardBean();
		rethrowException( problem, interfaceType );
	}
}
