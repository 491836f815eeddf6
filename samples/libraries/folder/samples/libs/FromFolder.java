package samples.libs;

/**
 * A class that only the sample folder library of the server holds.
 */
public class FromFolder
{
   public String toString()
   {
      return "from the folder library, loaded by " + getClass().getClassLoader();
   }
}
