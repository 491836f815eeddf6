package com.hp.mwlabs.as.session.store.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.as.session.SessionInfo;
import com.hp.mw.as.session.SessionManagerException;
import com.hp.mw.as.session.SessionStoreException;
import com.hp.mwlabs.as.session.DefaultSessionInfo;
import com.hp.mwlabs.as.session.StoreSessionManager;
import com.hp.mwlabs.csf.ServiceKernel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDBC session store against the PostgreSQL server on 127.0.0.1:5432 (role, password and
 * database hpas), with the tables of the shipped schema: through a kernel whose servlet
 * container keeps its sessions in the store, asked over HTTP, and through the store's session
 * manager.
 */
public class JDBCPersistStoreTest
{
   private static final String URL = "jdbc:postgresql://127.0.0.1:5432/hpas";
   private static final String SERVER = "jdbc-store-test";
   private static final String MANAGER = "jdbc-manager-test";
   private static final String OTHER = "jdbc-manager-other";
   private static final String LATE_TABLE = "jdbc_test_late_data";

   private ServiceKernel m_kernel;
   private StoreSessionManager m_manager;
   private int m_port;

   @BeforeClass
   public static void schema() throws Exception
   {
      Connection db = db();
      db.createStatement().execute(new String(Files.readAllBytes(
         new File("src/main/resources/session-store-postgresql.sql").toPath()), "UTF-8"));
      db.close();
   }

   @After
   public void cleanUp() throws Exception
   {
      if (m_kernel != null)
         m_kernel.stop();
      if (m_manager != null)
         m_manager.shutdown();
      Connection db = db();
      for (int i = 0; i < 2; i++)
      {
         PreparedStatement delete = db.prepareStatement(i == 0
            ? "DELETE FROM jdbc_session_data WHERE session_id IN (SELECT session_id FROM jdbc_session_info WHERE owner_inst_id IN (?, ?, ?))"
            : "DELETE FROM jdbc_session_info WHERE owner_inst_id IN (?, ?, ?)");
         delete.setString(1, SERVER);
         delete.setString(2, MANAGER);
         delete.setString(3, OTHER);
         delete.executeUpdate();
      }
      db.createStatement().execute("DROP TABLE IF EXISTS " + LATE_TABLE);
      db.close();
   }

   /**
    * A session made by one request is in both tables, found by the next request through
    * the store with its changed attributes, and still there after a restart of the server.
    */
   @Test(timeout = 60000)
   public void sessionsPersistAcrossRestart() throws Exception
   {
      start("jdbc_session_data");
      String body = request("/sample/session?create=1", null);
      String id = value(body, "session");
      assertTrue(body, body.contains("new=true\nvisits=1\n"));
      String[] row = row(id);
      assertEquals(SERVER, row[0]);
      assertEquals("sample", row[1]);
      assertEquals("1800000", row[2]);
      assertTrue(row[3], Integer.parseInt(row[3]) > 0);

      body = request("/sample/session?maxIdle=600", id);
      assertTrue(body, body.contains("requestedSessionIdValid=true\nfromCookie=true\nfromURL=false\nsession=" + id + "\nnew=false\nvisits=2\n"));
      assertEquals("600000", row(id)[2]);

      m_kernel.stop();
      m_kernel = null;
      start("jdbc_session_data");
      body = request("/sample/session", id);
      assertTrue(body, body.contains("requestedSessionIdValid=true\nfromCookie=true\nfromURL=false\nsession=" + id + "\nnew=false\nvisits=3\nmaxInactiveInterval=600\n"));
   }

   /**
    * A session whose idle deadline has passed is removed from the tables, and a request
    * with its cookie gets a new session.
    */
   @Test(timeout = 60000)
   public void expiredSessionsAreRemoved() throws Exception
   {
      start("jdbc_session_data");
      String id = value(request("/sample/session?create=1", null), "session");
      request("/sample/session?maxIdle=1", id);
      assertNotNull(row(id));
      Thread.sleep(1300);
      String body = request("/sample/session?create=1", id);
      assertTrue(body, body.contains("requestedSessionIdValid=false\n"));
      assertTrue(body, body.contains("new=true\nvisits=1\n"));
      assertFalse(id.equals(value(body, "session")));
      assertNull(row(id));
   }

   /**
    * With the session table missing, making a session fails with an error answer, again
    * on the next request (the store does not hang); once the table exists, sessions are made.
    */
   @Test(timeout = 60000)
   public void storeErrorsSurface() throws Exception
   {
      start(LATE_TABLE);
      assertTrue(request("/sample/session?create=1", null).startsWith("HTTP/1.1 500"));
      assertTrue(request("/sample/session?create=1", null).startsWith("HTTP/1.1 500"));
      Connection db = db();
      db.createStatement().execute("CREATE TABLE IF NOT EXISTS " + LATE_TABLE
         + " (SESSION_ID VARCHAR(255) NOT NULL PRIMARY KEY, SESSION_BYTES BYTEA)");
      db.close();
      String body = request("/sample/session?create=1", null);
      assertTrue(body, body.contains("new=true\nvisits=1\n"));
      assertEquals("visits=2", "visits=" + value(request("/sample/session", value(body, "session")), "visits"));
   }

   /**
    * The reaper drops the idle-expired sessions of its own server and the extinct ones; a
    * session that never idles out (max idle -1) and another server's idle-expired session stay;
    * removing that one leaves it whole.
    */
   @Test(timeout = 30000)
   public void reaperRemovesEndedSessions() throws Exception
   {
      m_manager = manager("jdbc_session_info");
      long now = System.currentTimeMillis();
      add(new DefaultSessionInfo("a", MANAGER, "a/idle", "x", now - 10000, 1000, Long.MAX_VALUE, 1));
      add(new DefaultSessionInfo("a", MANAGER, "a/extinct", "x", now, 60000, now - 1, 1));
      add(new DefaultSessionInfo(null, MANAGER, "parent", "x", now - 10000, -1, Long.MAX_VALUE, 1));
      add(new DefaultSessionInfo("a", MANAGER, "a/live", "x", now, 60000, Long.MAX_VALUE, 1));
      add(new DefaultSessionInfo("a", OTHER, "a/other", "x", now - 10000, 1000, Long.MAX_VALUE, 1));
      assertEquals(2, m_manager.removeExpiredSessions());
      assertNull(row("a/idle"));
      assertNull(row("a/extinct"));
      assertEquals("x", m_manager.getSession("parent").getSessionObject());
      assertNotNull(m_manager.getSession("a/live"));
      assertNotNull(row("a/other"));
      m_manager.removeSession("a/other");
      assertNotNull(row("a/other")[3]);
   }

   /**
    * A failing statement reaches the manager as SessionStoreException, and the store serves the
    * next calls: after a duplicate insert (rolled back) and after a failing read.
    */
   @Test(timeout = 30000)
   public void failedStatementsLeaveTheStoreWorking() throws Exception
   {
      m_manager = manager("jdbc_session_info");
      SessionInfo info = m_manager.createSessionInfo("a/" + m_manager.createSessionId(), new HashMap());
      m_manager.addSession(info);
      try
      {
         m_manager.addSession(info);
         fail("duplicate session added");
      }
      catch (SessionManagerException e)
      {
         assertTrue(e.getCause() instanceof SessionStoreException);
         assertEquals("23505", ((SQLException)e.getCause().getCause()).getSQLState());
      }
      HashMap values = new HashMap();
      values.put("k", "v");
      m_manager.updateSession(m_manager.getSession(info.getId()), values);
      assertEquals(values, m_manager.getSession(info.getId()).getSessionObject());
      m_manager.removeSession(info.getId());
      assertNull(m_manager.getSession(info.getId()));
      m_manager.shutdown();

      m_manager = manager("jdbc_no_such_info");
      for (int i = 0; i < 2; i++)
      {
         try
         {
            m_manager.getSession("a/x");
            fail("read from a missing table");
         }
         catch (SessionManagerException e)
         {
            assertTrue(e.getCause() instanceof SessionStoreException);
         }
      }
   }

   private void add(SessionInfo info) throws Exception
   {
      m_manager.addSession(info);
   }

   private static StoreSessionManager manager(String infoTable) throws Exception
   {
      JDBCPersistStore store = new JDBCPersistStore();
      store.setDriver("org.postgresql.Driver");
      store.setUrl(URL);
      store.setUser("hpas");
      store.setPassword("hpas");
      store.setSessionInfoTable(infoTable);
      store.setSessionTable("jdbc_session_data");
      StoreSessionManager manager = new StoreSessionManager(store, MANAGER, 60000);
      manager.startup();
      return manager;
   }

   private void start(String sessionTable) throws Exception
   {
      for (m_port = 18101; m_port < 18109; m_port++)
      {
         try
         {
            new ServerSocket(m_port, 1, InetAddress.getByName("127.0.0.1")).close();
            break;
         }
         catch (java.io.IOException e)
         {
         }
      }
      String config = new String(read(getClass().getResourceAsStream("server.xml")), "UTF-8")
         .replace("@PORT@", String.valueOf(m_port)).replace("@SESSION_TABLE@", sessionTable)
         .replace("@WEBAPP@", new File("target/webapps/sample").getAbsolutePath());
      File file = File.createTempFile("jdbc-sessions", ".xml");
      file.deleteOnExit();
      Files.write(file.toPath(), config.getBytes("UTF-8"));
      m_kernel = new ServiceKernel(file.toURI().toURL());
      m_kernel.start();
   }

   /**
    * @return the owner instance, owner name, max idle time and length of the bytes of a stored
    *         session, or null if its info row is gone
    */
   private static String[] row(String id) throws Exception
   {
      Connection db = db();
      PreparedStatement select = db.prepareStatement("SELECT i.owner_inst_id, i.owner_name, i.max_idle_time, "
         + "length(d.session_bytes) FROM jdbc_session_info i LEFT JOIN jdbc_session_data d ON d.session_id = i.session_id "
         + "WHERE i.session_id = ? OR i.session_id = ?");
      select.setString(1, id);
      select.setString(2, "sample/" + id);
      ResultSet rs = select.executeQuery();
      String[] row = rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) } : null;
      db.close();
      return row;
   }

   private static Connection db() throws SQLException
   {
      return DriverManager.getConnection(URL, "hpas", "hpas");
   }

   /**
    * @return the status line and the body of the answer to a GET, the session id as cookie
    */
   private String request(String path, String session) throws Exception
   {
      Socket socket = new Socket("127.0.0.1", m_port);
      socket.setSoTimeout(20000);
      OutputStream out = socket.getOutputStream();
      out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + m_port + "\r\n"
         + (session != null ? "Cookie: JSESSIONID=" + session + "\r\n" : "") + "\r\n").getBytes("ISO-8859-1"));
      out.flush();
      String response = new String(read(socket.getInputStream()), "UTF-8");
      socket.close();
      return response.substring(0, response.indexOf("\r\n")) + "\n" + response.substring(response.indexOf("\r\n\r\n") + 4);
   }

   private static String value(String text, String name)
   {
      int start = text.indexOf("\n" + name + "=") + name.length() + 2;
      return text.substring(start, text.indexOf('\n', start));
   }

   private static byte[] read(InputStream in) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;)
         bytes.write(buffer, 0, n);
      return bytes.toByteArray();
   }
}
