/*
 * Checks the names given to overloaded methods, and round-trips values and an exception through an
 * ORB stream. Values come back equal and in order, null comes back as null, and the exception
 * keeps its class and message.
 */
package com.gallerel.gnippam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Java-to-IDL names of overloaded methods, and values, null and exceptions through a GlassFish
 * ORB stream.
 */
public class GnippamTest
{
   /** An interface with an overloaded method. */
   public interface Account
   {
      void deposit(int amount);

      void deposit(String currency, long[] amounts);
   }

   @Test
   public void namesAndValues() throws Exception
   {
      // Each overload gets a double underscore and its IDL parameter types: int maps to long,
      // String to CORBA_WStringValue, and long[] to a boxed sequence of long.
      assertEquals("deposit__long", NameMapper.getMethodName(Account.class,
         Account.class.getMethod("deposit", new Class[] { int.class })));
      assertEquals("deposit__CORBA_WStringValue__org_omg_boxedRMI_seq1_long_long",
         NameMapper.getMethodName(Account.class, Account.class.getMethod("deposit",
            new Class[] { String.class, long[].class })));

      System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
      ORB orb = ORB.init(new String[0], null);
      try
      {
         OutputStream out = (OutputStream)orb.create_output_stream();
         ValueHandler.writeValue(out, "hello");
         ValueHandler.writeValue(out, null);
         ValueHandler.writeException(out, new IOException("disk full"));
         // The input stream reads back what was written, in the same order.
         InputStream in = (InputStream)out.create_input_stream();
         assertEquals("hello", ValueHandler.readValue(in));
         assertNull(ValueHandler.readValue(in));
         Exception read = ValueHandler.readException(in);
         assertEquals(IOException.class, read.getClass());
         assertEquals("disk full", read.getMessage());
      }
      finally
      {
         // The ORB is destroyed in finally, so it is released even when an assertion fails.
         orb.destroy();
      }
   }
}
