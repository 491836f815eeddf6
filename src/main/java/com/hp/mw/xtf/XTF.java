package com.hp.mw.xtf;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.xtf.logging.Logger;

import java.util.Hashtable;
import java.util.List;

/**
 * Runs the named transformations of a transformation file: each step of the chain takes the
 * output of the one before. The attributes set here, and the inputs of the running step, are
 * what the steps see of the call.
 */
public class XTF implements TransformationContext
{
   public static final String CLASS = XTF.class.getName();

   /**
    * @param file the transformation file
    * @param logger where to write messages
    */
   XTF(TransformationXMLFile file, Logger logger)
   {
      m_file = file;
      m_logger = logger;
   }

   /**
    * @param name the name of the attribute, such as HttpServletResponse or docType
    * @param value its value; null removes it
    */
   public void setTransformationAttribute(String name, Object value)
   {
      if (value == null)
         m_attributes.remove(name);
      else
         m_attributes.put(name, value);
   }

   public Object getAttribute(String name)
   {
      return m_attributes.get(name);
   }

   public String getInputParameter(String name)
   {
      return m_inputs == null ? null : (String)m_inputs.get(name);
   }

   /**
    * @param in the value to transform
    * @param transformationName the name of a transformation of the file
    * @return the output of the last step, or null when the transformation is unknown or a step
    *         aborts it
    */
   public Transformable transform(Transformable in, String transformationName)
   {
      List chain = m_file.getChain(transformationName);
      if (chain == null)
      {
         m_logger.log(LogConstants.LOG_LEVEL_WARNING, ResourceManager.formatString(CLASS, "unknownTransformation", "unknownTransformation", transformationName, m_file.getURLString()));
         return null;
      }
      Transformable t = in;
      for (int i = 0; t != null && i < chain.size(); i++)
      {
         m_inputs = (Hashtable)chain.get(i);
         t = m_file.runStep(t, this);
      }
      m_inputs = null;
      return t;
   }

   private TransformationXMLFile m_file;
   private Logger m_logger;
   private Hashtable m_attributes = new Hashtable();
   private Hashtable m_inputs;
}
