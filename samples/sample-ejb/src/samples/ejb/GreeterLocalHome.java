package samples.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home of the sample stateless bean.
 */
public interface GreeterLocalHome extends EJBLocalHome
{
   GreeterLocal create() throws CreateException;
}
