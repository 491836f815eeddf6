/*
 * Static helpers that move values and exceptions through CORBA 2.3 portable streams; the casts
 * require every stream passed in to be of those subtypes. A null value travels as a NullValue
 * marker, which readValue turns back into null. An exception is written as its RMI repository ID
 * string followed by the value, and readException reads and discards that string first. Repository
 * IDs come from a single javax.rmi.CORBA ValueHandler created on first use.
 */
package com.gallerel.gnippam;

import java.io.Serializable;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ValueHandler 
{   
    /**
     * Created by getValueHandler on its first call and reused after that.
     */
    static javax.rmi.CORBA.ValueHandler valueHandler = null;

    private static void doWriteValue(OutputStream os, Object value) 
    {
        // Writes a length-prefixed frame, an IDL long byte count followed by the bytes; readBytes
        // reads the same layout back.
        byte[] bytes = SerializationAssistant.toByteArray(value);
        os.write_long(bytes.length);
        os.write_octet_array(bytes, 0, bytes.length);
    }

    public static void writeValue(OutputStream os, Object value) 
    {
        // Any non-null value must be Serializable, or the cast throws ClassCastException.
        if(value == null)
            value = new NullValue();
        ((org.omg.CORBA_2_3.portable.OutputStream)os).write_value((Serializable)value);
    }

    public static void writeException(OutputStream os, Exception ex)
    {
        org.omg.CORBA_2_3.portable.OutputStream os23 = (org.omg.CORBA_2_3.portable.OutputStream)os;
        String id = getValueHandler().getRMIRepositoryID(ex.getClass());
        os.write_string(id);
        os23.write_value(ex, id);
    }

    public static Exception readException(ClassLoader clzLoader, InputStream is)
    {
        is.read_string();
        return (Exception)((org.omg.CORBA_2_3.portable.InputStream)is).read_value();
    }

    public static Exception readException(InputStream is)
    {
        return readException(null, is);
    }

    public static Serializable readValue(InputStream is)
    {
        Serializable value = ((org.omg.CORBA_2_3.portable.InputStream)is).read_value();
        if((value instanceof NullValue))
            return null;
        else
            return value;
    }

    /**
     * The class loader does not affect the result, which is the same as readValue(is).
     */
    public static Serializable readValue(ClassLoader clzLoader, InputStream is)
    {
        return readValue(is);
    }

    public static Serializable readValue(Class clz, InputStream is)
    {
        return readValue(clz.getClassLoader(), is);
    }

    public static Serializable readValue(Class clz, ClassLoader clzLoader, InputStream is)
    {
        return readValue(is);
    }

    public static String getId(Class clz)
    {
        return getValueHandler().getRMIRepositoryID(clz);
    }

    private static byte[] readBytes(InputStream is)
    {
        byte[] bytes = new byte[is.read_long()];
        is.read_octet_array(bytes, 0, bytes.length);
        return bytes;
    }

    public static javax.rmi.CORBA.ValueHandler getValueHandler()
    {
        if(valueHandler == null)
            valueHandler = javax.rmi.CORBA.Util.createValueHandler();
        return valueHandler;
    }
}
