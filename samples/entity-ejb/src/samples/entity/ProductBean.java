/*
 * Holds a product's code, name and price in public fields that the container reads and writes
 * itself, so every lifecycle method is empty and the business methods only touch those fields.
 */
package samples.entity;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/**
 * A product whose fields the container keeps (EJB 1.1 container-managed fields: code, name,
 * price; the primary key is code).
 */
public class ProductBean implements EntityBean
{
   /**
    * Container-managed fields must be public for the container to reach them; code is the one the
    * key is built from.
    */
   public String code;
   public String name;
   public int price;

   public String ejbCreate(String code, String name, int price)
   {
      this.code = code;
      this.name = name;
      this.price = price;
      // Under EJB 1.1 container-managed persistence the bean returns null here and the container
      // derives the key from the code field.
      return null;
   }

   public void ejbPostCreate(String code, String name, int price)
   {
   }

   public String getName()
   {
      return name;
   }

   public int getPrice()
   {
      return price;
   }

   public void setPrice(int price)
   {
      this.price = price;
   }

   public void ejbLoad()
   {
   }

   public void ejbStore()
   {
   }

   public void ejbRemove()
   {
   }

   public void ejbActivate()
   {
   }

   public void ejbPassivate()
   {
   }

   public void setEntityContext(EntityContext context)
   {
   }

   public void unsetEntityContext()
   {
   }
}
