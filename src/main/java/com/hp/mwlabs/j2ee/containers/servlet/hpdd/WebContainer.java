package com.hp.mwlabs.j2ee.containers.servlet.hpdd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.j2ee.containers.servlet.HPServlets;
import com.hp.mwlabs.j2ee.containers.servlet.dd.DeploymentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptors;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMappings;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the <code>web-container</code> element in the
 * HP deployment descriptor.
 */
public class WebContainer
{
    /** The fully qualified classname */
    private static final String CLASS = WebContainer.class.getName();

    /** Resource message key for exception message */
    private static final String MESSAGE_NOT_HP_WEB_APP = "notHpWebApp";

    /** The HP deployment descriptor tag names */
    private static final String WEB_CONTAINER = "web-container";
    private static final String SERVLET = "servlet";
    private static final String SERVLET_MAPPING = "servlet-mapping";
    private static final String TEMP_DIRECTORY = "temp-directory";
    private static final String INPUT_CHARACTER_ENCODING = "input-character-encoding";
    private static final String SERVLET_RELOADING = "servlet-reloading";


    /** The <code>servlet</code> elements */
    protected ServletDescriptors m_servletDescriptors;

    /** The <code>servlet-mapping</code> elements */
    protected ServletMappings m_servletMappings;

    /** The <code>temp-directory</code> element */
    protected TemporaryDirectory m_tempDirectory;

    /** The <code>input-character-encoding</code> element */
    protected InputCharacterEncoding m_inputCharacterEncoding;

    /** The <code>servlet-reloading</code> element */
    protected ServletReloading m_servletReloading;

    // fake deployment descriptor object used by the servlet
    // descriptor and mapping elements
    protected DeploymentDescriptor m_dummy;


    /**
     * Constructs an empty <code>WebContainer</code> object.
     */
    public WebContainer()
    {
        // use a fake deployment descriptor to support the servlet descriptor 
        // and servlet mapping type elements in the deployment descriptor
        m_dummy = new DeploymentDescriptor();

        // Defaults are built before parsing, so each getter except getServletReloading returns an
        // object even when the matching child element is absent, unless a setter later stores
        // null.
        m_servletDescriptors = new ServletDescriptors(m_dummy);
        m_servletMappings = new ServletMappings(m_dummy);
        m_tempDirectory = new TemporaryDirectory();
        m_inputCharacterEncoding = new InputCharacterEncoding();

        // defer creation until element is encountered
        m_servletReloading = null;
    }

    
    /**
     * Constructs the <code>WebContainer</code> object initialized 
     * with the DOM element node parameter.
     *
     * @param element the DOM node to map to the object.
     */
    public WebContainer(Element element)
    {
        // this() must run before initialize so that parsed children replace the defaults rather
        // than being overwritten by them.
        this();
        initialize(element);
    }


    /**
     * Initializes the element properties from the DOM <code>Element</code> node. 
     */
    protected void initialize(Element element)
    {
        // must be the web-container element
        if ((element.getTagName().equals(WEB_CONTAINER)))
        {
            // Only direct children are examined; deeper descendants are never visited.
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            {
                // Text, comment and other non-element nodes, such as indentation between tags, are
                // skipped.
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element   child = (Element) node;
                    String    name  = child.getTagName();

                    // Tag names are compared exactly and case-sensitively; unknown tags are
                    // ignored without error.
                    if (name.equals(SERVLET))
                    {
                        // Each servlet is bound to the shared placeholder descriptor. Entries that
                        // fail HPServlets.isValid are dropped silently rather than rejected.
                        ServletDescriptor sd = new ServletDescriptor(m_dummy, child);
                        if (HPServlets.isValid(sd))
                        {
                            m_servletDescriptors.put(sd);
                        }
                    }
                    else if (name.equals(SERVLET_MAPPING))
                    {
                        // Same rule as for servlets: a mapping that fails HPServlets.isValid is
                        // dropped without error.
                        ServletMapping sm = new ServletMapping(m_dummy, child);
                        if (HPServlets.isValid(sm))
                        {
                            m_servletMappings.put(sm);
                        }
                    }
                    else if (name.equals(INPUT_CHARACTER_ENCODING))
                    {
                        // A repeated single-valued element replaces the earlier one, so the last
                        // occurrence wins.
                        m_inputCharacterEncoding = new InputCharacterEncoding(child);
                    }
                    else if (name.equals(TEMP_DIRECTORY))
                    {
                        m_tempDirectory = new TemporaryDirectory(child);
                    }
                    else if (name.equals(SERVLET_RELOADING))
                    {
                        // Created only here, so getServletReloading returns null when the document
                        // has no servlet-reloading element; callers must check for null.
                        m_servletReloading = new ServletReloading(child);
                    }
                }
            }
        }
        else // must be web-container element
        {
            // Any root element other than web-container is rejected with the notHpWebApp message
            // key. Nothing has been parsed into the object at that point.
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_HP_WEB_APP);
        }
    }


    /**
     * Returns the <code>ServletDescriptors</code>.
     */
    public ServletDescriptors getServletDescriptors()
    {
        return m_servletDescriptors;
    }


    /**
     * Sets the <code>ServletDescriptors</code>.
     */
    public void setServletDescriptors(ServletDescriptors ds)
    {
        // Stored as given with no null check; a null here makes getServletDescriptors return null.
        m_servletDescriptors = ds;
    }


    /**
     * Returns the <code>ServletMappings</code>.
     */
    public ServletMappings getServletMappings()
    {
        return m_servletMappings;
    }


    /**
     * Sets the <code>ServletMappings</code>.
     */
    public void setServletMappings(ServletMappings ms)
    {
        m_servletMappings = ms;
    }


    /**
     * Returns the <code>InputCharacterEncoding</code>.
     */
    public InputCharacterEncoding getInputCharacterEncoding()
    {
        return m_inputCharacterEncoding;
    }


    /**
     * Sets the <code>InputCharacterEncoding</code>.
     */
    public void setInputCharacterEncoding(InputCharacterEncoding ice)
    {
        m_inputCharacterEncoding = ice;
    }


    /**
     * Returns the <code>TemporaryDirectory</code>.
     */
    public TemporaryDirectory getTemporaryDirectory()
    {
        return m_tempDirectory;
    }


    /**
     * Sets the <code>TemporaryDirectory</code>.
     */
    public void setTemporaryDirectory(TemporaryDirectory td)
    {
        m_tempDirectory = td;
    }


    /**
     * Returns the <code>ServletReloading</code>.
     */
    public ServletReloading getServletReloading()
    {
        return m_servletReloading;
    }
}
