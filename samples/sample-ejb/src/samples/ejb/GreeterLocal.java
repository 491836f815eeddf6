package samples.ejb;

import javax.ejb.EJBLocalObject;

/**
 * Local interface of the sample stateless bean.
 */
public interface GreeterLocal extends EJBLocalObject
{
   String greet(String name);

   void fail(String message);
}
