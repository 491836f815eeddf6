/*
 * Serializable marker that ValueHandler writes in place of null values.
 */
package com.gallerel.gnippam;

import java.io.Serializable;

class NullValue implements Serializable {
}
