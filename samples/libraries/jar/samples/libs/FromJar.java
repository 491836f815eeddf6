package samples.libs;

/**
 * A class that only the sample jar library of the server holds.
 */
public class FromJar
{
   public String toString()
   {
      return "from the jar library, loaded by " + getClass().getClassLoader();
   }
}
