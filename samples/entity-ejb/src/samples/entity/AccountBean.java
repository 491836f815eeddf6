/*
 * Keeps an account row in hpas_entity_account current by hand, with the bean doing every read and
 * write the container asks for. ejbCreate inserts the row and the finders select ids. ejbLoad
 * copies a row into m_id, m_owner and m_balance, the business methods change only those fields,
 * and ejbStore writes them back. Every database step opens a connection through connect and closes
 * it before returning, and SQL or naming failures leave as EJBException. m_id doubles as a marker:
 * null means the fields hold no loaded row.
 */
package samples.entity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A bank account kept by the bean itself in the table hpas_entity_account (schema.sql), through
 * JDBC with the URL, user and password of its environment.
 */
public class AccountBean implements EntityBean
{
   /**
    * The fields are set before the insert, so the instance already holds the new state for
    * ejbPostCreate and later calls; the returned id is the primary key.
    */
   public String ejbCreate(String id, String owner, int balance) throws CreateException
   {
      m_id = id;
      m_owner = owner;
      m_balance = balance;
      try
      {
         Connection connection = connect();
         try
         {
            // An existing id makes the insert do nothing instead of failing, so an update count of
            // 0 becomes DuplicateKeyException, a CreateException that escapes the SQLException
            // catch below unchanged.
            PreparedStatement insert = connection.prepareStatement(
               "insert into hpas_entity_account (id, owner, balance) values (?, ?, ?)"
                  + " on conflict do nothing");
            insert.setString(1, id);
            insert.setString(2, owner);
            insert.setInt(3, balance);
            if (insert.executeUpdate() == 0)
               throw new DuplicateKeyException(id);
         }
         finally
         {
            connection.close();
         }
      }
      catch (SQLException e)
      {
         throw new EJBException(e);
      }
      return id;
   }

   public void ejbPostCreate(String id, String owner, int balance)
   {
   }

   /**
    * Returns the given id itself as the key when a row has it; an empty result becomes
    * ObjectNotFoundException.
    */
   public String ejbFindByPrimaryKey(String id) throws FinderException
   {
      if (select("select id from hpas_entity_account where id = ?", id).isEmpty())
         throw new ObjectNotFoundException(id);
      return id;
   }

   /**
    * Returns the matching ids sorted, and an empty collection rather than an exception when the
    * owner has none.
    */
   public Collection ejbFindByOwner(String owner)
   {
      return select("select id from hpas_entity_account where owner = ? order by id", owner);
   }

   public String getOwner()
   {
      return m_owner;
   }

   public int getBalance()
   {
      return m_balance;
   }

   public void rename(String owner)
   {
      m_owner = owner;
   }

   /**
    * Like the other deposit variants this changes only the field in memory; the row changes when
    * the container next calls ejbStore, and a negative amount simply lowers the balance.
    */
   public void deposit(int amount)
   {
      m_balance += amount;
   }

   public void depositNew(int amount)
   {
      m_balance += amount;
   }

   public void depositMandatory(int amount)
   {
      m_balance += amount;
   }

   public void depositNever(int amount)
   {
      m_balance += amount;
   }

   public void depositNotSupported(int amount)
   {
      m_balance += amount;
   }

   public void depositThroughSelf(int amount) throws java.rmi.RemoteException
   {
      ((Account)m_context.getEJBObject()).deposit(amount);
   }

   public void depositAndFail(int amount)
   {
      m_balance += amount;
      throw new EJBException("deposit failed");
   }

   public boolean isActivated()
   {
      return m_activated;
   }

   public void ejbLoad()
   {
      String id = (String)m_context.getPrimaryKey();
      // Cleared first so that a missing row (NoSuchEntityException) or a failed query leaves the
      // instance unloaded, and ejbStore then writes nothing.
      m_id = null;
      try
      {
         Connection connection = connect();
         try
         {
            PreparedStatement select = connection.prepareStatement(
               "select owner, balance from hpas_entity_account where id = ?");
            select.setString(1, id);
            ResultSet row = select.executeQuery();
            if (!row.next())
               throw new NoSuchEntityException(id);
            m_id = id;
            m_owner = row.getString(1);
            m_balance = row.getInt(2);
         }
         finally
         {
            connection.close();
         }
      }
      catch (SQLException e)
      {
         throw new EJBException(e);
      }
   }

   /**
    * Writes the state back; an instance whose last ejbLoad found no row has nothing to write.
    */
   public void ejbStore()
   {
      if (m_id == null)
         return;
      try
      {
         Connection connection = connect();
         try
         {
            PreparedStatement update = connection.prepareStatement(
               "update hpas_entity_account set owner = ?, balance = ? where id = ?");
            update.setString(1, m_owner);
            update.setInt(2, m_balance);
            update.setString(3, m_id);
            update.executeUpdate();
         }
         finally
         {
            connection.close();
         }
      }
      catch (SQLException e)
      {
         throw new EJBException(e);
      }
   }

   public void ejbRemove()
   {
      try
      {
         Connection connection = connect();
         try
         {
            PreparedStatement delete = connection.prepareStatement(
               "delete from hpas_entity_account where id = ?");
            // The key comes from the context because m_id is null after passivation or a failed
            // load; a missing row just deletes nothing.
            delete.setString(1, (String)m_context.getPrimaryKey());
            delete.executeUpdate();
         }
         finally
         {
            connection.close();
         }
      }
      catch (SQLException e)
      {
         throw new EJBException(e);
      }
   }

   public void ejbActivate()
   {
      m_activated = true;
   }

   public void ejbPassivate()
   {
      m_activated = false;
      // A pooled instance thus holds no loaded row, and ejbStore skips it until the next ejbLoad
      // sets m_id again.
      m_id = null;
   }

   public void setEntityContext(EntityContext context)
   {
      m_context = context;
   }

   public void unsetEntityContext()
   {
      m_context = null;
   }

   /**
    * Binds the single string parameter and collects the first column of every row as a String, in
    * result order.
    */
   private Collection select(String sql, String value)
   {
      try
      {
         Connection connection = connect();
         try
         {
            PreparedStatement select = connection.prepareStatement(sql);
            select.setString(1, value);
            ResultSet rows = select.executeQuery();
            Collection ids = new ArrayList();
            while (rows.next())
               ids.add(rows.getString(1));
            return ids;
         }
         finally
         {
            connection.close();
         }
      }
      catch (SQLException e)
      {
         throw new EJBException(e);
      }
   }

   /**
    * Each call opens a new connection from the env entries jdbcUrl, jdbcUser and jdbcPassword that
    * the caller must close; a naming failure is wrapped here, outside the callers' SQLException
    * handling.
    */
   private Connection connect() throws SQLException
   {
      try
      {
         Context env = (Context)new InitialContext().lookup("java:comp/env");
         return DriverManager.getConnection((String)env.lookup("jdbcUrl"),
            (String)env.lookup("jdbcUser"), (String)env.lookup("jdbcPassword"));
      }
      catch (javax.naming.NamingException e)
      {
         throw new EJBException(e);
      }
   }

   private EntityContext m_context;
   private String m_id;
   private String m_owner;
   private int m_balance;
   private boolean m_activated;
}
