/*
 * Reads the vendor-specific hp-ejb-jar.xml that may accompany a standard deployment descriptor and
 * builds one ProprietaryEJBDescriptor per bean it names. The static factories locate the entry in
 * a directory or zip, parse it, and pass the DOM, the already-loaded standard descriptor and
 * configuration defaults to the constructor. Each enterprise-bean element is matched by its
 * ejb-name attribute against the standard descriptor, and the result is stored by name for
 * getBeanDescriptor. A jar without the entry yields a shared empty instance instead of an error.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.EjbConfigurationRepository;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HpmwDeploymentDescriptor {

    private static final String DD_ENTRY_NAME = "META-INF/hp-ejb-jar.xml";


    /**
     * Lookup scope for the ResourceManager message keys used below.
     */
    public static final String CLASS = HpmwDeploymentDescriptor.class.getName();

    /** The logger */
    private Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * Maps ejb-name to proprietary descriptor; empty in NO_DESCRIPTOR, so lookups there return
     * null.
     */
    private HashMap m_descriptors = new HashMap();

    private EjbConfigurationRepository m_defaults;

    /**
     * Decides which bean names exist; vendor entries for names not found here are dropped.
     */
    private EjbJarDeploymentDescriptor m_standardDescriptor;


    /**
     *  This method will read the input jar/zip file and will parse the xml file present in the "META_INF/hp-ejb-jar.xml"
     *  file.
     *  Assumption is that the standard ejb-jar.xml file has already been read and stored in memory.
     */
    public static HpmwDeploymentDescriptor createDeploymentDescriptor(File file, EjbJarDeploymentDescriptor stdDD, EjbConfigurationRepository defaults) throws CannotCreateDescriptorException {

        HpmwDeploymentDescriptor result = null;

        ZipFile zipFile = null;
        InputStream is = null;

        try {

            // Unlike the standard descriptor, a missing entry is not an error: both branches
            // return NO_DESCRIPTOR, and the finally block still closes a zip opened only for the
            // check.
            if (file.isDirectory()) {

                // take out the xml file from hp-ejb-jar.xml entry
                File entryFile = new File(file, DD_ENTRY_NAME);

                // if file does not exist, then its okay.
                if (!entryFile.exists()) 
                    return NO_DESCRIPTOR;

                is = new FileInputStream(entryFile);

            } else {

                zipFile = new ZipFile(file);
                ZipEntry ze = zipFile.getEntry(DD_ENTRY_NAME);

                // if zip entry does not exist , then its okay.
                if (ze == null) 
                    return NO_DESCRIPTOR;

                is = zipFile.getInputStream(ze);
            }

            // Failures, including those already wrapped by the stream overload, are rewrapped once
            // more with the jar name.
            result = createDeploymentDescriptor(is, stdDD, defaults);

        } catch (Exception ex) {

            throw new CannotCreateDescriptorException("Error reading from jar " + file + " due to " + ex);

        } finally {

            // Best-effort close; the exceptions raised when nothing was opened, as on the
            // NO_DESCRIPTOR paths, are swallowed.
            try {
                is.close();
            } catch (Exception ex) { }

            try {
                zipFile.close();
            } catch (Exception ex) { }
        }

        return result;
    }

    public static HpmwDeploymentDescriptor createDeploymentDescriptor(InputStream is, EjbJarDeploymentDescriptor stdDD, EjbConfigurationRepository defaults) throws CannotCreateDescriptorException {

        HpmwDeploymentDescriptor result = null;

        try {

            DocumentBuilder builder = null;
            builder = ServiceRepository.getDocumentBuilder();

            JarXMLErrorHandler errorHandler = new JarXMLErrorHandler();
            builder.setErrorHandler(errorHandler);
            
            Document document = builder.parse(is);

            // Recoverable parse errors may not make parse throw, so the handler is checked and
            // such a document is rejected.
            if(errorHandler.encounteredError()) 
                throw new CannotCreateDescriptorException("Error parsing XML.");

            result =  new HpmwDeploymentDescriptor(document, stdDD, defaults);

        } catch (Exception ex) {

            // Every failure, including the parse-error exception above, is reported through this
            // single localized message.
            throw new CannotCreateDescriptorException(ResourceManager.formatString(CLASS, "cantCreateDescriptor", "The deployment descriptor could not be read or converted: {0}", ex));
        }

        return result;
    }




    // NO_DESCRIPTOR is used to represent no-descriptor present in the jar file, so that
    // the handled can return without generating any error.
    private static final HpmwDeploymentDescriptor NO_DESCRIPTOR = new HpmwDeploymentDescriptor();

    // private constructor for NO_DESCRIPTOR
    private HpmwDeploymentDescriptor(){}

    private HpmwDeploymentDescriptor(Document document, EjbJarDeploymentDescriptor stdDD, EjbConfigurationRepository defaults) {

        m_defaults = defaults;
        // Both fields must be set before the loop below, because extractEjbDescription reads them
        // for every bean.
        m_standardDescriptor = stdDD;

        // go through each enterprise bean and extract the necessary data./
        NodeList beans = document.getElementsByTagName("enterprise-bean");
        // getElementsByTagName matches enterprise-bean elements at any depth, in document order.
        int length = beans.getLength();
        for (int i = 0; i < length; i++) {
           extractEjbDescription((Element)(beans.item(i)));

        }
    }

    public final ProprietaryEJBDescriptor getBeanDescriptor(String ejbName) {
        return (ProprietaryEJBDescriptor)m_descriptors.get(ejbName);
    }

    private void extractEjbDescription(Element enterpriseBeanNode) {

        String ejbName = DomUtils.getAttributeValue(enterpriseBeanNode, "ejb-name");
        // Settings for a bean absent from ejb-jar.xml are skipped without error; the standard map
        // covers session, entity and message-driven beans.
        if (m_standardDescriptor.getBeanDescriptor(ejbName) == null) return;

        ProprietaryEJBDescriptor pd = ProprietaryEJBDescriptor.newDescriptor(m_standardDescriptor.getBeanDescriptor(ejbName), enterpriseBeanNode, m_defaults);

        // A repeated ejb-name replaces the earlier entry, so the last element for a bean wins.
        m_descriptors.put(ejbName, pd);
    }
}
