/*
 * Stand-in for the container-managed persistence product that plugged into the EJB container as
 * its cmp.PersistenceManager, which cannot be had. It keeps each container-managed bean's
 * cmp-fields (public fields of the bean class, EJB 1.1 style) as the columns of one table
 * (the bean's cmpTable property, else its ejb-name) through JDBC; the key columns are the
 * primkey-field, else the public fields of the prim-key-class. Connection settings: the bean's
 * cmpUrl, cmpUser and cmpPassword properties, by default the PostgreSQL server on 127.0.0.1:5432
 * (role, password and database hpas). Each step runs on a connection of its own.
 */
package com.hp.mw.j2ee.containers.ejb.persistence.cmp;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.j2ee.containers.ejb.CMPEntityEjbHome;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfiguration;
import com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime.EntityDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EntityBean;
import javax.ejb.NoSuchEntityException;

/**
 * A persistence manager that keeps container-managed fields in a table through JDBC.
 */
public class JdbcPersistenceManager implements PersistenceManager
{
   public static final String CLASS = JdbcPersistenceManager.class.getName();

   /**
    * @param home the home of the container-managed bean
    */
   public JdbcPersistenceManager(CMPEntityEjbHome home)
   {
      m_home = home;
      m_dd = (EntityDescriptor)home.getDeploymentDescriptor();
      EjbConfiguration config = home.getConfiguration();
      m_url = property(config, "cmpUrl", "jdbc:postgresql://127.0.0.1:5432/hpas");
      m_user = property(config, "cmpUser", "hpas");
      m_password = property(config, "cmpPassword", "hpas");
      m_table = property(config, "cmpTable", m_dd.getEjbName());
   }

   public void setBean(Entity entity) throws PersistenceException
   {
   }

   public void load(Entity entity) throws PersistenceException
   {
      EntityBean bean = entity.getEntityBean();
      try
      {
         Connection connection = connect();
         try
         {
            String[] fields = m_dd.getCmpFields();
            PreparedStatement select = connection.prepareStatement("select "
               + join(fields, ", ") + " from " + m_table + " where " + keyCondition());
            setKey(select, 1, entity.getPK());
            ResultSet row = select.executeQuery();
            if (!row.next())
               throw new NoSuchEntityException(ResourceManager.formatString(CLASS, "noEntity",
                  "No {0} with primary key {1}", m_dd.getEjbName(), entity.getPK()));
            for (int i = 0; i < fields.length; i++)
            {
               Field field = field(bean.getClass(), fields[i]);
               field.set(bean, convert(row.getObject(i + 1), field.getType()));
            }
         }
         finally
         {
            connection.close();
         }
         bean.ejbLoad();
      }
      catch (NoSuchEntityException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw failed("load", e);
      }
   }

   public void store(Entity entity) throws PersistenceException
   {
      EntityBean bean = entity.getEntityBean();
      try
      {
         Object pk = entity.getPK();
         if (pk != null)
            bean.ejbStore();
         Connection connection = connect();
         try
         {
            if (pk == null)
            {
               pk = keyOf(bean);
               insert(connection, bean);
               entity.setPK(pk);
               return;
            }
            String[] fields = m_dd.getCmpFields();
            PreparedStatement update = connection.prepareStatement("update " + m_table + " set "
               + join(fields, " = ?, ") + " = ? where " + keyCondition());
            for (int i = 0; i < fields.length; i++)
               update.setObject(i + 1, field(bean.getClass(), fields[i]).get(bean));
            setKey(update, fields.length + 1, pk);
            if (update.executeUpdate() == 0)
               insert(connection, bean);
         }
         finally
         {
            connection.close();
         }
      }
      catch (PersistenceException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw failed("store", e);
      }
   }

   public void activate(Entity entity) throws PersistenceException
   {
      try
      {
         entity.getEntityBean().ejbActivate();
      }
      catch (Exception e)
      {
         throw failed("activate", e);
      }
   }

   public void passivate(Entity entity) throws PersistenceException
   {
      try
      {
         entity.getEntityBean().ejbPassivate();
      }
      catch (Exception e)
      {
         throw failed("passivate", e);
      }
   }

   public void remove(Entity entity) throws PersistenceException
   {
      try
      {
         entity.getEntityBean().ejbRemove();
         Connection connection = connect();
         try
         {
            PreparedStatement delete = connection.prepareStatement("delete from " + m_table
               + " where " + keyCondition());
            setKey(delete, 1, entity.getPK());
            delete.executeUpdate();
         }
         finally
         {
            connection.close();
         }
      }
      catch (Exception e)
      {
         throw failed("remove", e);
      }
   }

   public void unsetContext(Entity entity) throws PersistenceException
   {
      try
      {
         entity.getEntityBean().unsetEntityContext();
      }
      catch (Exception e)
      {
         throw failed("unsetContext", e);
      }
   }

   private void insert(Connection connection, EntityBean bean) throws Exception
   {
      String[] fields = m_dd.getCmpFields();
      StringBuffer marks = new StringBuffer("?");
      for (int i = 1; i < fields.length; i++)
         marks.append(", ?");
      PreparedStatement insert = connection.prepareStatement("insert into " + m_table + " ("
         + join(fields, ", ") + ") values (" + marks + ")");
      for (int i = 0; i < fields.length; i++)
         insert.setObject(i + 1, field(bean.getClass(), fields[i]).get(bean));
      insert.executeUpdate();
   }

   /**
    * @return the primary key of a bean: its primkey-field, else a new prim-key-class object
    *    with the bean's key fields
    */
   private Object keyOf(EntityBean bean) throws Exception
   {
      if (m_dd.getPrimKeyField() != null)
         return field(bean.getClass(), m_dd.getPrimKeyField()).get(bean);
      Object pk = keyClass().newInstance();
      String[] keys = keyColumns();
      for (int i = 0; i < keys.length; i++)
         field(pk.getClass(), keys[i]).set(pk, field(bean.getClass(), keys[i]).get(bean));
      return pk;
   }

   private void setKey(PreparedStatement statement, int first, Object pk) throws Exception
   {
      if (m_dd.getPrimKeyField() != null)
      {
         statement.setObject(first, pk);
         return;
      }
      String[] keys = keyColumns();
      for (int i = 0; i < keys.length; i++)
         statement.setObject(first + i, field(pk.getClass(), keys[i]).get(pk));
   }

   private String keyCondition() throws Exception
   {
      return join(keyColumns(), " = ? and ") + " = ?";
   }

   /**
    * @return the key columns: the primkey-field, else the public fields of the prim-key-class
    */
   private synchronized String[] keyColumns() throws Exception
   {
      if (m_keyColumns == null)
      {
         if (m_dd.getPrimKeyField() != null)
            m_keyColumns = new String[] { m_dd.getPrimKeyField() };
         else
         {
            List names = new ArrayList();
            Field[] fields = keyClass().getFields();
            for (int i = 0; i < fields.length; i++)
            {
               if (!Modifier.isStatic(fields[i].getModifiers()))
                  names.add(fields[i].getName());
            }
            m_keyColumns = (String[])names.toArray(new String[names.size()]);
         }
      }
      return m_keyColumns;
   }

   private Class keyClass() throws ClassNotFoundException
   {
      return m_home.getEjbClassLoader().loadClass(m_dd.getPrimKeyClass());
   }

   private Connection connect() throws SQLException
   {
      return DriverManager.getConnection(m_url, m_user, m_password);
   }

   private static Field field(Class type, String name) throws NoSuchFieldException
   {
      return type.getField(name);
   }

   /**
    * @return a column value in the type of a field
    */
   private static Object convert(Object value, Class type)
   {
      if (value == null)
         return type.isPrimitive() ? convert(new Integer(0), type) : null;
      if (type == String.class)
         return value.toString();
      if (value instanceof Number)
      {
         Number number = (Number)value;
         if (type == Integer.TYPE || type == Integer.class)
            return new Integer(number.intValue());
         if (type == Long.TYPE || type == Long.class)
            return new Long(number.longValue());
         if (type == Double.TYPE || type == Double.class)
            return new Double(number.doubleValue());
         if (type == Float.TYPE || type == Float.class)
            return new Float(number.floatValue());
         if (type == Short.TYPE || type == Short.class)
            return new Short(number.shortValue());
         if (type == Byte.TYPE || type == Byte.class)
            return new Byte(number.byteValue());
         if (type == BigDecimal.class)
            return new BigDecimal(number.toString());
         if (type == Boolean.TYPE)
            return Boolean.valueOf(number.intValue() != 0);
      }
      return value;
   }

   private static String join(String[] names, String separator)
   {
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < names.length; i++)
      {
         if (i > 0)
            joined.append(separator);
         joined.append(names[i]);
      }
      return joined.toString();
   }

   private static String property(EjbConfiguration config, String name, String defaultValue)
   {
      Object value = config == null ? null : config.getProperty(name);
      return value == null ? defaultValue : value.toString();
   }

   private PersistenceException failed(String step, Exception e)
   {
      return new PersistenceException(ResourceManager.formatString(CLASS, "failed",
         "{0} of {1} failed: {2}", new Object[] { step, m_dd.getEjbName(), e.toString() }));
   }

   private CMPEntityEjbHome m_home;
   private EntityDescriptor m_dd;
   private String m_url;
   private String m_user;
   private String m_password;
   private String m_table;
   private String[] m_keyColumns;
}
