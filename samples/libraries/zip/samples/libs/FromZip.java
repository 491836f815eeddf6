package samples.libs;

/**
 * A class that only the sample zip library of the server holds.
 */
public class FromZip
{
   public String toString()
   {
      return "from the zip library, loaded by " + getClass().getClassLoader();
   }
}
