package com.hp.mwlabs.as.session.store.jdbc;

import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManager;
import com.hp.mw.as.session.SessionOwner;
import com.hp.mw.as.session.SessionStoreException;
import com.hp.mw.as.session.SessionStoreMetaData;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mwlabs.as.session.DefaultSessionInfo;
import com.hp.mwlabs.as.session.KeyEncoder;
import com.hp.mwlabs.as.session.KeyGeneratorFactory;
import com.hp.mwlabs.as.session.store.AbstractSessionStore;
import com.hp.mwlabs.as.session.store.KeyGenerator;
import com.hp.mwlabs.common.util.SpinLock;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The class <code>JDBCPersistStore</code> is an implementation of the AbstractSessionStore class
 * which stores the session info and the session bytes in a database through JDBC.
 * 
 */
public class JDBCPersistStore extends AbstractSessionStore
{
    /**
     * The fully qualified name of this class.
     */
    public static final String CLASS = JDBCPersistStore.class.getName();

    /**
     * The SESSION_TABLE contains the session's id and the bytes of its associated objects The table
     * which contains the session bytes
     */
    private String              m_session_table;

    /**
     * The SESSION_INFO_TABLE is the table containing the session's id and the metadata
     * information(names, timers, etc)
     */
    private String              m_session_info_table;

    /**
     * The JDBC driver which the store uses to access the database
     */
    private String              m_driver;

    /**
     * The url for the database
     */
    private String              m_url;

    /**
     * The default user with sufficient privileges to access the database
     */
    private String              m_user;

    /**
     * The password of the default user.
     */
    private String              m_password;

    /**
     * A datasource name.
     */
    private String              m_DSN;

    /**
     * Lock object used to prevent concurrent access to the database
     */
    private SpinLock            m_lock                = new SpinLock();

    /**
     * The KeyGenerator used for generating session keys for the store
     */
    private KeyGenerator        m_keyGen              = null;

    /**
     * The Connection object used to access the database
     */
    private Connection          m_connection          = null;

    /**
     * The private pre-compiled statement for inserting SessionInfo into the the database.
     */
    private PreparedStatement   m_storeInfoPstmt      = null;

    /**
     * The private pre-compiled statement for inserting SessionBytes into the the database.
     */
    private PreparedStatement   m_storeBytesPstmt     = null;

    /**
     * The private pre-compiled statement for updating SessionInfo in the the database.
     */
    private PreparedStatement   m_updateInfoPstmt     = null;

    /**
     * The private pre-compiled statement for updating SessionBytes in the the database.
     */
    private PreparedStatement   m_updateBytesPstmt    = null;

    /**
     * The private pre-compiled statement for selecting SessionInfo from the the database.
     */
    private PreparedStatement   m_getInfoPstmt        = null;

    /**
     * The private pre-compiled statement for selecting expired Session IDs from the the database.
     */
    private PreparedStatement   m_getExpiredPstmt     = null;

    /**
     * The private pre-compiled statement for selecting extinct Session IDs from the the database.
     */
    private PreparedStatement   m_getExtinctPstmt     = null;

    /**
     * The channel used for logging
     */
    private LogChannel          m_channel             = LogChannelFactory.getChannel( CLASS );

    /**
     * Whether the user is licensed
     */
    private boolean             m_licensedUser        = false;

    /**
     * The default constructor.
     */
    public JDBCPersistStore()
    {
        // One key generator is obtained per store instance and reused by every generateKey call.
        m_keyGen = KeyGeneratorFactory.instance().getKeyGenerator( null );
    }

    /**
     * getSessionTable returns the table used to store session bytes
     */
    public String getSessionTable()
    {
        return m_session_table;
    }

    /**
     * setSessionTable sets the table used to store session bytes
     * 
     * @param session_table
     */
    public void setSessionTable( String session_table )
    {
        m_session_table = session_table;
    }

    /**
     * getSessionInfoTable returns the table used to store the session meta info
     */
    public String getSessionInfoTable()
    {
        return m_session_info_table;
    }

    /**
     * setSessionInfoTable sets the table used to store the session meta info
     * 
     * @param session_info_table
     */
    public void setSessionInfoTable( String session_info_table )
    {
        m_session_info_table = session_info_table;
    }

    /**
     * getDriver returns the class name of the JDBC driver
     */
    public String getDriver()
    {
        return m_driver;
    }

    /**
     * setDriver sets the class name of the JDBC driver
     * 
     * @param driver
     */
    public void setDriver( String driver )
    {
        m_driver = driver;
    }

    /**
     * getUrl returns the url to the database
     */
    public String getUrl()
    {
        return m_url;
    }

    /**
     * setUrl sets the url to the database
     * 
     * @param url
     */
    public void setUrl( String url )
    {
        m_url = url;
    }

    /**
     * getUser returns the user name of the default account to log into the database as
     */
    public String getUser()
    {
        return m_user;
    }

    /**
     * setUser sets the user name of the default account to log into the database as
     * 
     * @param user
     */
    public void setUser( String user )
    {
        m_user = user;
    }

    /**
     * getPassword returns the password of the default user
     */
    public String getPassword()
    {
        return m_password;
    }

    /**
     * setPassword sets the password for the default user
     * 
     * @param password
     */
    public void setPassword( String password )
    {
        m_password = password;
    }

    /**
     * getDSN returns the name of the Datasource
     */
    public String getDSN()
    {
        return m_DSN;
    }

    /**
     * setDSN sets the name of the Datasource
     * 
     * @param DSN
     */
    public void setDSN( String DSN )
    {
        m_DSN = DSN;
    }

    /**
     * The only effect of this flag is the critical log entry in getConnection.
     */
    public boolean isLicensedUser()
    {
        return m_licensedUser;
    }

    public void setLicensedUser( boolean licensedUser )
    {
        m_licensedUser = licensedUser;
    }

    /*
     * Opens the connection and prepares the statements used by the store
     */
    public void startup( SessionManager sessionManager ) throws SessionStoreException
    {
        // startup must run before storeSessionInfo, storeSessionBytes, retrieveSessionInfo and the
        // expiry queries, because they use statements that stay null until prepared here.
        m_connection = getConnection();

        try
        {

            // create pre-compiled statements

            m_updateInfoPstmt = m_connection.prepareStatement( new StringBuffer().append( "UPDATE " ).append(
                    m_session_info_table ).append(
                    " SET OWNER_NAME = ? , OWNER_INST_ID = ?, LIFE_TIMEOUT = ? , IDLE_TIMEOUT = ? , WEIGHT = ? , MAX_IDLE_TIME = ?, LAST_ACCESS_TIME = ?, SESSION_OPTIONS =?  WHERE SESSION_ID = ?" ).toString() );

            m_storeInfoPstmt = m_connection.prepareStatement( new StringBuffer().append( "INSERT INTO " ).append(
                    m_session_info_table ).append(
                    " (SESSION_ID , OWNER_INST_ID , OWNER_NAME, LIFE_TIMEOUT , LAST_ACCESS_TIME , MAX_IDLE_TIME, WEIGHT , IDLE_TIMEOUT, SESSION_OPTIONS, CREATE_TIME ) VALUES (?,?,?,?,?,?,?,?,?,?)" ).toString() );

            m_updateBytesPstmt = m_connection.prepareStatement( new StringBuffer().append( "UPDATE " ).append(
                    m_session_table ).append( " SET SESSION_BYTES= ? WHERE SESSION_ID =?" ).toString() );

            m_storeBytesPstmt = m_connection.prepareStatement( new StringBuffer().append( "INSERT INTO " ).append(
                    m_session_table ).append( " (SESSION_ID , SESSION_BYTES) VALUES (?,?)" ).toString() );

            m_getInfoPstmt = m_connection.prepareStatement( new StringBuffer().append(
                    "SELECT OWNER_INST_ID , OWNER_NAME, LIFE_TIMEOUT , LAST_ACCESS_TIME , MAX_IDLE_TIME, WEIGHT , IDLE_TIMEOUT, SESSION_OPTIONS FROM " ).append(
                    m_session_info_table ).append( " WHERE SESSION_ID =? " ).toString() );

            // Expired sessions are limited to the given owner instance and selected by the derived
            // idle deadline.
            m_getExpiredPstmt = m_connection.prepareStatement( new StringBuffer().append(
                    "SELECT SESSION_ID FROM " ).append( m_session_info_table ).append(
                    " WHERE IDLE_TIMEOUT < ? AND OWNER_INST_ID = ?" ).toString() );

            m_getExtinctPstmt = m_connection.prepareStatement( new StringBuffer().append(
                    "SELECT SESSION_ID FROM " ).append( m_session_info_table ).append(
                    " WHERE LIFE_TIMEOUT < ? " ).toString() );

        } catch ( SQLException e )
        {
            m_channel.error( CLASS, "failed to start up store " );
            throw new SessionStoreException( e );
        }

    }

    /*
     * Closes the connection to the database
     */
    public void shutdown() throws SessionStoreException
    {
        // Closing the connection is all that shutdown does.
        closeConnection();
    }

    /*
     * Inserts the session info of a new session into the database, or updates it if the session
     * already exists
     */
    protected SessionInfo storeSessionInfo( String sessionId, SessionInfo sessionInfo, boolean sessionExists )
            throws SessionStoreException
    {

        Connection con = getConnection();
        // The lock is keyed on the shared connection object and is taken after getConnection, so
        // m_connection is already set when it is acquired.
        beginCritical();
        try
        {
        if ( !sessionExists )
        {
            try
            {

                // With auto-commit off, the insert and the commit form one unit. On failure it is
                // rolled back and the original cause is rethrown. If the rollback itself fails,
                // that exception is thrown instead.
                con.setAutoCommit( false );

                m_storeInfoPstmt.setString( 1, sessionId );
                m_storeInfoPstmt.setString( 2, sessionInfo.getOwnerInstanceId() );
                m_storeInfoPstmt.setString( 3, sessionInfo.getOwnerName() );
                m_storeInfoPstmt.setLong( 4, sessionInfo.getLifeTimeout() );
                m_storeInfoPstmt.setLong( 5, sessionInfo.getLastAccessTime() );
                m_storeInfoPstmt.setLong( 6, sessionInfo.getMaxIdleTime() );
                m_storeInfoPstmt.setDouble( 7, sessionInfo.getWeight() );
                // The IDLE_TIMEOUT column stores the moment the session goes idle, as last access
                // plus max idle time; for example, a last access of 1000 and a max idle of 300
                // store 1300. getExpiredSessions compares this column against its timestamp.
                m_storeInfoPstmt.setLong( 8, sessionInfo.getMaxIdleTime() + sessionInfo.getLastAccessTime() );
                m_storeInfoPstmt.setInt( 9, sessionInfo.getFlags() );
                m_storeInfoPstmt.setLong( 10, System.currentTimeMillis() );
                m_storeInfoPstmt.executeUpdate();

                con.commit();
            } catch ( Exception se )
            {
                try
                {
                    con.rollback();
                } catch ( SQLException excep )
                {
                    throw new SessionStoreException( excep );
                }
                throw new SessionStoreException( se );
            }

        }
        else
        {
            try
            {
                con.setAutoCommit( false );

                m_updateInfoPstmt.setString( 1, sessionInfo.getOwnerName() );
                m_updateInfoPstmt.setString( 2, sessionInfo.getOwnerInstanceId() );
                m_updateInfoPstmt.setLong( 3, sessionInfo.getLifeTimeout() );
                // This is the same derived idle deadline as on insert, so an update that moves the
                // last access time also moves the session's expiry.
                m_updateInfoPstmt.setLong( 4, sessionInfo.getMaxIdleTime() + sessionInfo.getLastAccessTime() );
                m_updateInfoPstmt.setDouble( 5, sessionInfo.getWeight() );
                m_updateInfoPstmt.setLong( 6, sessionInfo.getMaxIdleTime() );
                m_updateInfoPstmt.setLong( 7, sessionInfo.getLastAccessTime() );
                m_updateInfoPstmt.setInt( 8, sessionInfo.getFlags() );
                m_updateInfoPstmt.setString( 9, sessionInfo.getId() );
                m_updateInfoPstmt.executeUpdate();

                con.commit();

            } catch ( Exception se )
            {
                try
                {
                    con.rollback();
                } catch ( SQLException excep )
                {
                    throw new SessionStoreException( excep );
                }
                throw new SessionStoreException( se );
            }
        }
        } finally
        {
            endCritical();
        }
        return sessionInfo;

    }

    /*
     * Inserts the bytes of a new session into the database, or updates them if the session
     * already exists
     */
    protected void storeSessionBytes( String sessionId, byte[] bytes, boolean sessionExists )
            throws SessionStoreException
    {

        Connection con = getConnection();
        beginCritical();
        try
        {
        if ( !sessionExists )
        {
            try
            {
                con.setAutoCommit( false );

                m_storeBytesPstmt.setString( 1, sessionId );
                // The whole byte array is written as a single column value.
                m_storeBytesPstmt.setBytes( 2, bytes );
                m_storeBytesPstmt.executeUpdate();

                con.commit();
            } catch ( Exception se )
            {
                try
                {
                    con.rollback();
                } catch ( SQLException excep )
                {
                    throw new SessionStoreException( excep );
                }
                throw new SessionStoreException( se );
            }

        }
        else
        {
            try
            {

                con.setAutoCommit( false );

                // The bytes come first and the session id second here, matching the SET and WHERE
                // order of the UPDATE.
                m_updateBytesPstmt.setBytes( 1, bytes );
                m_updateBytesPstmt.setString( 2, sessionId );
                m_updateBytesPstmt.executeUpdate();

                con.commit();
            } catch ( Exception se )
            {
                try
                {
                    con.rollback();
                } catch ( SQLException excep )
                {
                    throw new SessionStoreException( excep );
                }

                throw new SessionStoreException( se );
            }

        }
        } finally
        {
            endCritical();
        }
    }

    /*
     * Retrieve the sessionInfo asociated with the session id from the persistent store
     */
    protected SessionInfo retrieveSessionInfo( String sessionId ) throws SessionStoreException
    {

        getConnection();

        beginCritical();
        SessionInfo sessionInfo = null;
        try
        {
            m_getInfoPstmt.setString( 1, sessionId );
            ResultSet rs = m_getInfoPstmt.executeQuery();

            // When no row matches, the method returns null.
            if ( rs.next() )
            {

                // The IDLE_TIMEOUT column is not read back, because it is only derived data. The
                // flags are not a constructor argument, so they are applied separately below.
                sessionInfo = new DefaultSessionInfo( rs.getString( "OWNER_NAME" ), rs
                        .getString( "OWNER_INST_ID" ), sessionId, null, rs.getLong( "LAST_ACCESS_TIME" ), rs
                        .getLong( "MAX_IDLE_TIME" ), rs.getLong( "LIFE_TIMEOUT" ), rs.getDouble( "WEIGHT" ) );
                sessionInfo.setFlags( rs.getInt( "SESSION_OPTIONS" ) );

            }
            rs.close();

        } catch ( SQLException se )
        {
            throw new SessionStoreException( se );
        } finally
        {
            endCritical();
        }
        return sessionInfo;
    }

    /*
     * Retrieve the session bytes stored in the database for the key passed
     */

    protected byte[] retrieveSessionBytes( String sessionId ) throws SessionStoreException
    {
        Connection con = getConnection();

        beginCritical();

        byte[] sessionBytes = null;
        PreparedStatement stmt = null;

        try
        {
            // Unlike the other queries, this statement is prepared on each call and closed after
            // the row is read, also when the query fails.
            String getSessionBytes = new StringBuffer().append( "SELECT SESSION_BYTES FROM " ).append(
                    m_session_table ).append( " WHERE SESSION_ID = ?" ).toString();

            stmt = con.prepareStatement( getSessionBytes );
            stmt.setString( 1, sessionId );

            ResultSet rs = stmt.executeQuery();
            if ( rs.next() )
            {
                sessionBytes = rs.getBytes( "SESSION_BYTES" );
            }

            rs.close();
        } catch ( SQLException se )
        {
            throw new SessionStoreException( se );
        } finally
        {
            closeStatement( stmt );
            endCritical();
        }
        return sessionBytes;
    }

    /*
     * Delete a session and associated info from the store
     */
    protected void deleteSession( SessionOwner owner, String sessionId ) throws SessionStoreException
    {
        Connection con = getConnection();
        PreparedStatement deleteSessionStmt = null;
        PreparedStatement deleteInfoStmt = null;

        try
        {
            String deleteSession = new StringBuffer().append( "DELETE FROM " ).append( m_session_table ).append(
                    " WHERE SESSION_ID = ?" ).toString();
            String deleteInfo = new StringBuffer().append( "DELETE FROM " ).append( m_session_info_table ).append(
                    " WHERE SESSION_ID = ? AND OWNER_INST_ID = ?" ).toString();
            String ownerInstanceId = owner.getOwnerInstanceId();

            // Both deletes run in one transaction. The info row is matched only when OWNER_INST_ID
            // also equals the caller's owner instance, and the bytes row is deleted only with it,
            // so that no session is left half deleted.
            con.setAutoCommit( false );

            beginCritical();

            deleteSessionStmt = con.prepareStatement( deleteSession );
            deleteInfoStmt = con.prepareStatement( deleteInfo );
            deleteSessionStmt.setString( 1, sessionId );
            deleteInfoStmt.setString( 1, sessionId );
            deleteInfoStmt.setString( 2, ownerInstanceId );
            if ( deleteInfoStmt.executeUpdate() > 0 )
                deleteSessionStmt.execute();

            con.commit();

            endCritical();
        } catch ( SQLException se )
        {
            try
            {
                con.rollback();
            } catch ( SQLException excep )
            {
                throw new SessionStoreException( excep );
            } finally
            {
                // The lock is released on the failure path as well, also when the rollback fails.
                endCritical();
            }
            throw new SessionStoreException( se );
        } finally
        {
            closeStatement( deleteSessionStmt );
            closeStatement( deleteInfoStmt );
        }
    }

    /*
     * Get the store's meta data
     */
    public SessionStoreMetaData getSessionStoreMetaData()
    {
        // A new metadata object is built on each call. It reports null for the name and
        // description and false for every capability.
        return new SessionStoreMetaData() {
            public String getStoreName()
            {
                return null;
            }

            public String getDescription()
            {
                return null;
            }

            public boolean isDistributed()
            {
                return false;
            }

            public boolean isFaultTolerant()
            {
                return false;
            }

            public boolean isPersistent()
            {
                return false;
            }
        };
    }

    /**
     * Overrides the generateKey method in the AbstractSessionStore class, using the keygenerator
     * instance assigned to this class
     */
    public String generateKey()
    {
        // On any failure during generation or encoding, null is returned rather than an exception.
        String key = null;
        try
        {
            key = m_keyGen.generateKey();
            key = KeyEncoder.encode( key );
            return key;
        } catch ( Exception e )
        {
            return null;
        }
    }

    /*
     * Returns the sessions of the given owner whose idle timeout lies before the timestamp
     */
    public Iterator getExpiredSessions( SessionOwner owner, long timestamp ) throws SessionStoreException
    {

        Set expired = new HashSet();
        Set expiredIDs = new HashSet();

        // A null owner returns an empty iterator without touching the database.
        if ( owner != null )
        {

            getConnection();

            try
            {

                beginCritical();

                m_getExpiredPstmt.setLong( 1, timestamp );
                m_getExpiredPstmt.setString( 2, owner.getOwnerInstanceId() );
                ResultSet rs = m_getExpiredPstmt.executeQuery();
                while ( rs.next() )
                {
                    expiredIDs.add( rs.getString( "SESSION_ID" ) );
                }

                rs.close();
                // The lock covers only the query and the reading of its rows. It is released
                // before the per-session getSession lookups run.
                endCritical();

                // Collecting the ids into a HashSet first removes duplicates and lets the result
                // set close before any session is loaded.
                Iterator ids = expiredIDs.iterator();
                while ( ids.hasNext() )
                {
                    expired.add( super.getSession( owner, (String) ids.next(), false, true ) );
                }
            } catch ( SQLException se )
            {
                // A SQL failure can only occur before the loop that fills the result. It is
                // printed and swallowed, the lock is released, and an empty iterator is returned.
                se.printStackTrace();
                endCritical();
            }

        }

        return expired.iterator();
    }

    /*
     * Returns the sessions whose life timeout lies before the timestamp
     */
    public Iterator getExtinctSessions( SessionOwner owner, long timestamp ) throws SessionStoreException
    {

        Set extinct = new HashSet();
        Set extinctIDs = new HashSet();

        // The extinct query is not filtered by owner and matches every session whose life timeout
        // is before the timestamp. The owner is used only in the getSession calls.
        getConnection();

        try
        {

            beginCritical();
            m_getExtinctPstmt.setLong( 1, timestamp );
            ResultSet rs = m_getExtinctPstmt.executeQuery();
            while ( rs.next() )
            {
                extinctIDs.add( rs.getString( "SESSION_ID" ) );
            }

            rs.close();
            endCritical();

            Iterator ids = extinctIDs.iterator();
            while ( ids.hasNext() )
            {
                extinct.add( super.getSession( owner, (String) ids.next(), false, true ) );
            }
        } catch ( SQLException se )
        {
            // As with the expired query, a SQL failure is printed and swallowed, and the method
            // returns an empty iterator.
            se.printStackTrace();
            endCritical();
        }

        return extinct.iterator();
    }

    // /////////////////////////////////////////////////////////////
    // BEGIN DATABASE SPECIFIC UTILITY METHODS
    // /////////////////////////////////////////////////////////////

    /**
     * getConnection returns the connection instance used for the JDBCPersistentStore
     * 
     * @throws SessionStoreException
     */
    protected Connection getConnection() throws SessionStoreException
    {

        // The licence flag never blocks access. When it is false, a critical entry is logged on
        // every call and the connection is still returned.
        if ( !m_licensedUser )
            m_channel.getLogger().critical( "no_license" );

        // The connection is opened once and cached. Every later call, including those from the
        // store and retrieve methods, returns the connection that the prepared statements were
        // created on.
        if ( m_connection != null ) { return m_connection; }
        try
        {
            // Loading the driver class lets it register itself with DriverManager before the
            // connection is requested.
            Class.forName( m_driver );
            m_connection = DriverManager.getConnection( m_url, m_user, m_password );

        } catch ( ClassNotFoundException e )
        {
            throw new SessionStoreException( e );
        } catch ( SQLException se )
        {
            throw new SessionStoreException( se );
        }

        return m_connection;
    }

    /**
     * Closes the connection to the database
     * 
     * @throws SessionStoreException
     */
    private void closeConnection() throws SessionStoreException
    {
        // The connection is closed only if one was ever opened.
        if ( m_connection != null )
        {
            try
            {
                m_connection.close();
            } catch ( SQLException se )
            {
                throw new SessionStoreException( se );
            }
        }

    }

    /**
     * Closes a statement if there is one; a failure to close it is ignored.
     */
    private static void closeStatement( PreparedStatement stmt )
    {
        try
        {
            if ( stmt != null )
                stmt.close();
        } catch ( SQLException se )
        {
        }
    }

    /**
     * Spins until the lock for the connection is acquired
     */
    private void beginCritical()
    {
        while ( !m_lock.acquire( m_connection ) ) /* spin */;
    }

    /**
     * Releases the lock for the connection
     */
    private void endCritical()
    {
        // The release is keyed on the same connection object that beginCritical acquired with.
        m_lock.release( m_connection );
    }

}
