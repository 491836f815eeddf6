/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.hp.mwlabs.as.services.jms;

class JMSProviderService$1 {}
