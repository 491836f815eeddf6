package samples.ejb;

/**
 * The application exception of the sample stateful bean.
 */
public class CounterException extends Exception
{
   public CounterException(String message)
   {
      super(message);
   }
}
