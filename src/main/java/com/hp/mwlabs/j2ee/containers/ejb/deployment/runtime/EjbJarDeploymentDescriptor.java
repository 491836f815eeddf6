/*
 * Builds an in-memory model of a standard ejb-jar.xml deployment descriptor from an unpacked
 * directory, a jar or any stream. The static factories open the descriptor entry and parse it with
 * the shared document builder while collecting errors. They then hand the DOM to the constructor,
 * which walks enterprise-beans once to build typed descriptors. Session, entity and message-driven
 * descriptors are kept in separate Vectors in document order and also in a name-keyed map. The
 * assembly descriptor is parsed first so message-driven beans can use it.
 */
package com.hp.mwlabs.j2ee.containers.ejb.deployment.runtime;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.containers.ejb.ServiceRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EjbJarDeploymentDescriptor implements Serializable, IDDConstants 
{
    /**
     * Kept after loading; the top-level getters such as getDescription read from this DOM on every
     * call rather than from cached fields.
     */
    protected Document m_document = null;

    protected AssemblyDescriptor m_assemblyDescriptor = null;

    /**
     * Per-kind lists in the order beans appear under enterprise-beans; a message-driven bean whose
     * descriptor could not be built is in none of them.
     */
    protected Vector m_sessionBeans = new Vector();
    protected Vector m_entityBeans = new Vector();
    protected Vector m_messageDrivenBeans = new Vector();

    /**
     * Maps ejb-name to a descriptor of any of the three kinds; if two beans share a name, the one
     * read later replaces the earlier here while both stay in their Vectors.
     */
    protected HashMap m_dds = new HashMap();

    private static Logger m_logger = LogChannelFactory.getChannel("ejbContainer").getLogger();

    /**
     * Create the EjbJarDeploymentDecriptor from an packed or
     * unpacked jar.
     */
    public static EjbJarDeploymentDescriptor createDeploymentDescriptor(File file) throws CannotCreateDescriptorException {

        EjbJarDeploymentDescriptor result = null;

        ZipFile zipFile = null;
        InputStream is = null;

        try {

            // A directory is treated as an unpacked jar, so EJB_JAR_XML is resolved as a relative
            // path under it; otherwise the file is opened as a zip archive and the same path is
            // looked up as an entry.
            if (file.isDirectory()) {
                is = new FileInputStream(new File(file, EJB_JAR_XML));
            }
            else {
                zipFile = new ZipFile(file);
                ZipEntry ze = zipFile.getEntry(EJB_JAR_XML);
                is = zipFile.getInputStream(ze);
            }

            // Parsing and bean loading are delegated to the stream overload; any failure, from
            // opening the file to building descriptors, is rewrapped with the file name.
            result = createDeploymentDescriptor(is);
        }
        catch (Exception ex) {
            throw new CannotCreateDescriptorException("Error reading deployment descriptor " + file + " due to " + ex);
        }
        finally {

            // Closing is best-effort: exceptions are swallowed, including the NullPointerException
            // raised when the stream or zip was never opened, so the original error is what
            // reaches the caller.
            try {
                is.close();
            }
            catch (Exception ex) {
            }
            try {
                 zipFile.close();
            }
            catch (Exception ex) {
            }
        }

        return result;
    }

    public static EjbJarDeploymentDescriptor createDeploymentDescriptor(InputStream is) throws CannotCreateDescriptorException {

        EjbJarDeploymentDescriptor result = null;

        try {

            DocumentBuilder builder = null;

            builder = ServiceRepository.getDocumentBuilder();

            JarXMLErrorHandler errorHandler = new JarXMLErrorHandler();
            // A new handler per call means encounteredError reflects only this parse, even though
            // the builder comes from ServiceRepository.
            builder.setErrorHandler(errorHandler);

            Document document = builder.parse(is);


            // Recoverable parse errors may be reported to the handler without making parse throw,
            // so the handler is checked and a document with errors is rejected.
            if(errorHandler.encounteredError()) {

                throw new CannotCreateDescriptorException("Error parsing XML.");
            }


            result = new EjbJarDeploymentDescriptor(document);

        }
        catch (Exception ex) {
            // Every exception, including the CannotCreateDescriptorException thrown just above, is
            // rewrapped so its message gains this prefix.
            throw new CannotCreateDescriptorException("Exception raised while reading ejb-jar.xml file: " + ex);
        }

        return result;
    }

    public EjbJarDeploymentDescriptor(Document document) {
        m_document = document;
        // Loading is eager, so a descriptor is fully populated as soon as it exists.
        loadBeans();
    }

    protected void loadBeans() 
    {
        // First, load the assembly descriptor, because the individual beans may need it.
        Element assemblyDescriptor = getAssemblyDescriptorNode();
        // Left null when the document has no assembly-descriptor; hasAssemblyDescriptor reports
        // this, and message-driven beans then receive null.
        if (assemblyDescriptor != null) {
            m_assemblyDescriptor = new AssemblyDescriptor(assemblyDescriptor);
        }

        // Load the beans
        Element enterpriseBeans = getEnterpriseBeans();

        // Only child elements are visited; each is dispatched on its tag name, and elements with
        // any other name are ignored.
        Vector vBeans = DomUtils.getChildElements(enterpriseBeans);
        if (vBeans != null) 
        {

            Enumeration eBeans = vBeans.elements();
            while (eBeans.hasMoreElements()) 
            {

                Element bean = (Element)eBeans.nextElement();

                String type = bean.getNodeName();

                if (type.equals("session")) 
                {
                    SessionDescriptor session = new SessionDescriptor(bean);
                    m_sessionBeans.addElement(session);
                    m_dds.put(session.getEjbName(), session);
                }

                else if (type.equals("entity")) 
                {
                    EntityDescriptor entity = new EntityDescriptor(bean);
                    m_entityBeans.addElement(entity);
                    m_dds.put(entity.getEjbName(), entity);
                }
                else if (type.equals("message-driven")) 
                {
                    MessageDrivenEjbDeploymentDescriptor messageDriven = null;

                    
                    // A message-driven bean that cannot be described is logged and skipped instead
                    // of aborting the whole jar.
                    try 
                    {
                        messageDriven = new MessageDrivenEjbDeploymentDescriptor(bean,m_assemblyDescriptor);
                        m_messageDrivenBeans.addElement(messageDriven);
                        m_dds.put(messageDriven.getEjbName(), messageDriven);
                    }
                    catch(CannotCreateDescriptorException ex)
                    {
                        m_logger.info("failedMdbDD", ex.getMessage());
                    }
                }
            }
        }
    }

    Element getEjbJar() {
        return m_document.getDocumentElement();
    }

    public String getDescription() {
        return DomUtils.getTextFromTagName(getEjbJar(), "description");
    }

    public String getDisplayName() {
        return DomUtils.getTextFromTagName(getEjbJar(), "display-name");
    }

    public String getSmallIcon() {
        return DomUtils.getTextFromTagName(getEjbJar(), "small-icon");
    }

    public String getLargeIcon() {
        return DomUtils.getTextFromTagName(getEjbJar(), "large-icon");
    }

    public String getEjbClientJar() {
        return DomUtils.getTextFromTagName(getEjbJar(), "ejb-client-jar");
    }

    Element getEnterpriseBeans() {
        return DomUtils.getFirstChildElementByTagName(getEjbJar(),"enterprise-beans");
    }

    /**
     * Collects session descriptors first, then entity descriptors, each in document order;
     * message-driven descriptors are not included. For two sessions s1, s2 and one entity e1 the
     * array is [s1, s2, e1].
     */
    public DeploymentDescriptor[] getBeanDescriptors() {
        ArrayList result = new ArrayList();

        Enumeration e = m_sessionBeans.elements();
        while (e.hasMoreElements()) {
            result.add(e.nextElement());
        }
        e = m_entityBeans.elements();
        while (e.hasMoreElements()) {
            result.add(e.nextElement());
        }
        return (DeploymentDescriptor[]) result.toArray(new DeploymentDescriptor[result.size()]);
    }

    public boolean hasEntityBeans() {
        return (m_entityBeans.size() > 0);
    }

    /**
     * Returns the internal Vector itself, so callers see later changes and any change they make is
     * seen here.
     */
    public Vector getEntityBeans() {
        return m_entityBeans;
    }

    /**
     * Linear scan that stops at the first entity whose ejb-name matches and returns null when none
     * does; with duplicate names this gives the earliest, whereas getBeanDescriptor gives the
     * latest.
     */
    public EntityDescriptor getEntityBean(String ejbname) {
    
        EntityDescriptor result = null;

        Enumeration eBeans = m_entityBeans.elements();
        while (eBeans.hasMoreElements() && result == null) {
            EntityDescriptor entity = (EntityDescriptor)eBeans.nextElement();
            if (entity.getEjbName().equals(ejbname)) {
                result = entity;
            }
        }
        return result;
    }


     public boolean hasMessageDrivenBeans() {
        return (m_messageDrivenBeans.size() > 0);
    }

    public Vector getMessageDrivenBeans() {
        return m_messageDrivenBeans;
    }



    public boolean hasSessionBeans() {
        return (m_sessionBeans.size() > 0);
    }

    public Vector getSessionBeans() {
        return m_sessionBeans;
    }

    /**
     * Same first-match scan as getEntityBean, over session beans only.
     */
    public SessionDescriptor getSessionBean(String ejbname) {
        SessionDescriptor result = null;

        Enumeration eBeans = m_sessionBeans.elements();
        while (eBeans.hasMoreElements()  && result == null) {
            SessionDescriptor session = (SessionDescriptor)eBeans.nextElement();
            if (session.getEjbName().equals(ejbname)) {
                result = session;
            }
        }
        return result;
    }


    Element getAssemblyDescriptorNode() {
        return DomUtils.getFirstChildElementByTagName(getEjbJar(),"assembly-descriptor");
    }

    public boolean hasAssemblyDescriptor() {
        return (m_assemblyDescriptor != null); 
    }

    public AssemblyDescriptor getAssemblyDescriptor() {
        return m_assemblyDescriptor; 
    }

    /**
     * Map lookup covering all three bean kinds; null for an unknown name.
     */
    public DeploymentDescriptorCommon getBeanDescriptor(String ejbName) {
        return (DeploymentDescriptorCommon)m_dds.get(ejbName);
    }
}
