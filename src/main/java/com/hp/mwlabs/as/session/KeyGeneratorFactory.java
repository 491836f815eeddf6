package com.hp.mwlabs.as.session;

import com.hp.mwlabs.as.session.store.KeyGenerator;

import java.security.SecureRandom;

/**
 * Hands out the generators of session keys: random keys of 16 bytes.
 */
public class KeyGeneratorFactory
{
   public static final String CLASS = KeyGeneratorFactory.class.getName();

   /**
    * @return the factory
    */
   public static KeyGeneratorFactory instance()
   {
      return m_instance;
   }

   /**
    * @param random the source of the keys' bytes, or null for the factory's own
    * @return a generator of random keys
    */
   public KeyGenerator getKeyGenerator(SecureRandom random)
   {
      final SecureRandom source = random != null ? random : m_random;
      return new KeyGenerator()
      {
         public String generateKey()
         {
            byte[] bytes = new byte[KEY_LENGTH];
            source.nextBytes(bytes);
            StringBuffer key = new StringBuffer(KEY_LENGTH);
            for (int i = 0; i < bytes.length; i++)
               key.append((char)(bytes[i] & 0xff));
            return key.toString();
         }
      };
   }

   private KeyGeneratorFactory()
   {
   }

   /**
    * The number of bytes of a key.
    */
   private static final int KEY_LENGTH = 16;
   private static KeyGeneratorFactory m_instance = new KeyGeneratorFactory();
   private SecureRandom m_random = new SecureRandom();
}
