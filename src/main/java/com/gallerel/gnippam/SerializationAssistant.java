package com.gallerel.gnippam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Java serialization of a value to bytes, for the values {@link ValueHandler} writes as an
 * octet sequence.
 */
class SerializationAssistant
{
   public static final String CLASS = SerializationAssistant.class.getName();

   /**
    * @param value a serializable object, or null
    * @return the bytes of its Java serialization
    * @throws IllegalArgumentException if the object cannot be serialized
    */
   static byte[] toByteArray(Object value)
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         out.writeObject(value);
         out.close();
         return bytes.toByteArray();
      }
      catch (IOException e)
      {
         throw new IllegalArgumentException(e.toString());
      }
   }
}
