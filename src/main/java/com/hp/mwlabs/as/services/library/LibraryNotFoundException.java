package com.hp.mwlabs.as.services.library;

/**
 * Thrown when a library cannot be found at its location.
 */
public class LibraryNotFoundException extends Exception
{
   public static final String CLASS = LibraryNotFoundException.class.getName();
}
