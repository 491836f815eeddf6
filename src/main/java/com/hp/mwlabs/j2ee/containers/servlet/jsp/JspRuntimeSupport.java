package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletRequest;

/**
 * What generated pages call for the standard actions: bean properties (jsp:setProperty,
 * jsp:getProperty), text to type conversion, and page URLs with jsp:param values.
 */
public class JspRuntimeSupport
{
   public static final String CLASS = JspRuntimeSupport.class.getName();

   /**
    * @param text a string
    * @param type the type wanted
    * @return the text converted: numbers, booleans and characters by their valueOf, a String or
    *         Object as is; null stays null
    */
   public static Object convert(String text, Class type)
   {
      if (text == null || type == String.class || type == Object.class)
         return text;
      if (type == boolean.class || type == Boolean.class)
         return Boolean.valueOf(text);
      if (type == char.class || type == Character.class)
         return new Character(text.length() > 0 ? text.charAt(0) : '\0');
      if (text.length() == 0)
         return type.isPrimitive() ? convert("0", type) : null;
      if (type == int.class || type == Integer.class)
         return Integer.valueOf(text.trim());
      if (type == long.class || type == Long.class)
         return Long.valueOf(text.trim());
      if (type == double.class || type == Double.class)
         return Double.valueOf(text.trim());
      if (type == float.class || type == Float.class)
         return Float.valueOf(text.trim());
      if (type == short.class || type == Short.class)
         return Short.valueOf(text.trim());
      if (type == byte.class || type == Byte.class)
         return Byte.valueOf(text.trim());
      throw new LocalizedIllegalArgumentException(CLASS, "noConversion", text, type.getName());
   }

   /**
    * Sets a property; a String value is converted to the property's type.
    */
   public static void setProperty(Object bean, String property, Object value) throws Exception
   {
      if (bean == null)
         throw new LocalizedIllegalArgumentException(CLASS, "noBean", property);
      Method setter = getDescriptor(bean, property).getWriteMethod();
      if (setter == null)
         throw new LocalizedIllegalArgumentException(CLASS, "noSetter", property, bean.getClass().getName());
      Class type = setter.getParameterTypes()[0];
      if (value instanceof String)
         value = convert((String)value, type);
      setter.invoke(bean, new Object[] { value });
   }

   /**
    * Sets a property from a request parameter; an absent or empty parameter sets nothing.
    */
   public static void setProperty(Object bean, String property, ServletRequest request, String param)
      throws Exception
   {
      String value = request.getParameter(param);
      if (value != null && value.length() > 0)
         setProperty(bean, property, value);
   }

   /**
    * Sets every property that a request parameter of the same name gives (<code>property="*"</code>).
    */
   public static void setProperties(Object bean, ServletRequest request) throws Exception
   {
      PropertyDescriptor[] properties = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
      for (Enumeration names = request.getParameterNames(); names.hasMoreElements();)
      {
         String name = (String)names.nextElement();
         for (int i = 0; i < properties.length; i++)
         {
            if (properties[i].getName().equals(name) && properties[i].getWriteMethod() != null)
               setProperty(bean, name, request, name);
         }
      }
   }

   /**
    * @return the property's value
    */
   public static Object getProperty(Object bean, String property) throws Exception
   {
      if (bean == null)
         throw new LocalizedIllegalArgumentException(CLASS, "noBean", property);
      Method getter = getDescriptor(bean, property).getReadMethod();
      if (getter == null)
         throw new LocalizedIllegalArgumentException(CLASS, "noGetter", property, bean.getClass().getName());
      return getter.invoke(bean, new Object[0]);
   }

   /**
    * @param directory the folder of the page, ending with <code>/</code>
    * @param path a page path, relative to the folder or absolute
    * @param params names and values of jsp:param elements, in turn
    * @param encoding the encoding of the parameters
    * @return the path with the parameters as query string
    */
   public static String url(String directory, String path, String[] params, String encoding)
      throws UnsupportedEncodingException
   {
      StringBuffer url = new StringBuffer(path.startsWith("/") ? path : directory + path);
      char separator = path.indexOf('?') >= 0 ? '&' : '?';
      for (int i = 0; i + 1 < params.length; i += 2)
      {
         url.append(separator).append(URLEncoder.encode(params[i], encoding)).append('=')
            .append(URLEncoder.encode(params[i + 1], encoding));
         separator = '&';
      }
      return url.toString();
   }

   private static PropertyDescriptor getDescriptor(Object bean, String property) throws Exception
   {
      PropertyDescriptor[] properties = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
      for (int i = 0; i < properties.length; i++)
      {
         if (properties[i].getName().equals(property))
            return properties[i];
      }
      throw new LocalizedIllegalArgumentException(CLASS, "noProperty", property, bean.getClass().getName());
   }
}
