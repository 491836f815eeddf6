/*
 * Maps the element names of a tag library descriptor to the names its JSP version uses, with one
 * subclass instance per version held in shared static fields. getTLDConstants inspects a parsed
 * TLD document and returns the 1.1 or 1.2 instance; callers then read element names and defaults
 * from its public fields. Fields a version does not use keep their initial empty string or null.
 * processElementText and getElementText pull out an element's trimmed text and require that a
 * single-valued element appear once, with content.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
  * Abstract class TLDConstants
  * Holds the TLD element names and default values of one TLD version.
  */
abstract public class TLDConstants {
    private static final String CLASS = TLDConstants.class.getName();
    //messages
    private static final String MESSAGE_MISSING_PCDATA = "missingPCDATA";
    private static final String MESSAGE_MULTIPLE_ELEMENTS = "multipleElements";

    //TLD element tag names
    private static final String _TAG_TAGLIB = "taglib";
    /**
     * Element names, assigned by each subclass constructor.
     */
    public String TAG_TAGLIB = "";
    public String TAG_TLIB_VERSION = "";
    public String TAG_JSP_VERSION = "";
    public String TAG_SHORT_NAME = "";
    public String TAG_URI = "";

    public String TAG_DISPLAY_NAME = ""; // 1.2 only
    public String TAG_SMALL_ICON = "";
    public String TAG_LARGE_ICON = "";
    public String TAG_DESCRIPTION = "";
    public String TAG_VALIDATOR = "";
    public String TAG_VALIDATOR_CLASS = "";
    public String TAG_LISTENER = "";
    public String TAG_LISTENER_CLASS = "";
    public String TAG_INIT_PARAM = "";

    public String TAG_PARAM_NAME = "";
    public String TAG_PARAM_VALUE = "";

    public String TAG_TAG = "";
    public String TAG_NAME = "";
    public String TAG_TAG_CLASS = "";
    public String TAG_TEI_CLASS = "";
    public String TAG_BODY_CONTENT = "";
    public String TAG_VARIABLE = "";
    public String TAG_NAME_GIVEN = "";
    public String TAG_NAME_FROM_ATTRIBUTE = "";
    public String TAG_VARIABLE_CLASS = "";
    public String TAG_DECLARE = "";
    public String TAG_SCOPE = "";

    public String TAG_ATTRIBUTE = "";

    public String TAG_EXAMPLE = ""; // 1.2 only

    //sub-tags
    public String TAG_REQUIRED = "";
    public String TAG_RTEXPRVALUE = "";
    public String TAG_TYPE = "";

    //default vars
    public String DEFAULT_VALUE_TAG_JSP_VERSION = null;
    public String DEFAULT_VALUE_TAG_BODY_CONTENT = null;
    public String DEFAULT_VALUE_TAG_VARIABLE_CLASS = null;
    public String DEFAULT_VALUE_TAG_DECLARE = null;
    public String DEFAULT_VALUE_TAG_SCOPE = null;
    public String DEFAULT_VALUE_TAG_REQUIRED = null;
    public String DEFAULT_VALUE_TAG_RTEXPRVALUE = null;
    public String DEFAULT_VALUE_TAG_TYPE = null;

    //shared instances for each TLD version
    protected static final TLDConstants m_TLDConstants11 = new TLDConstants11();
    protected static final TLDConstants m_TLDConstants12 = new TLDConstants12();

    /**
     * A document whose root is not taglib gets the 1.1 constants. Otherwise the version comes from
     * the first direct child named jspversion or jsp-version, and an empty one throws
     * missingPCDATA. Without such a child, a DOCTYPE public ID containing the 1.2 DTD name selects
     * 1.2, and anything else selects 1.1. The text is parsed as a double, and only exactly 1.2
     * picks the 1.2 constants: "1.2" gives 1.2, while "2.0" or an unparsable "1.x" falls back to
     * 1.1.
     */
    public static TLDConstants getTLDConstants(final Document doc) {
        final Element doc_elem = doc.getDocumentElement();
        String tag_name = doc_elem.getTagName();
        String jsp_ver = null;
        TLDConstants ret_val = m_TLDConstants11;

        if (tag_name.equals(_TAG_TAGLIB)) {
            NodeList doc_elem_children = doc_elem.getChildNodes();
            Node current_node = null;
            Element current_elem = null;

            // The loop ends at the first version element found, so a later duplicate is never
            // examined.
            for (int i = 0; (i < doc_elem_children.getLength())
                && (jsp_ver == null); i++) {
                current_node = doc_elem_children.item(i);

                if (current_node.getNodeType() == Node.ELEMENT_NODE) {
                    current_elem = (Element)current_node;
                    tag_name = current_elem.getTagName();

                    if (tag_name.equals(m_TLDConstants12.TAG_JSP_VERSION)
                        || tag_name.equals(m_TLDConstants11.TAG_JSP_VERSION)) {
                        jsp_ver = processElementText(current_elem, jsp_ver);
                    }
                }
            }

            if (jsp_ver == null) {
                final DocumentType docType = doc.getDoctype();
                final String publicId;
                if (docType == null || ((publicId =
                    docType.getPublicId()) == null)
                        || (publicId.indexOf("DTD JSP Tag Library 1.2") == -1)) {
                    jsp_ver = "1.1";
                } else {
                    jsp_ver = "1.2";
                }
            }

            double jsp_ver_num = 1.1;

            try {
                jsp_ver_num = Double.parseDouble(jsp_ver);
            } catch (NumberFormatException nfe) {
                jsp_ver_num = 1.1;
            }

            if (jsp_ver_num == 1.2) {
                ret_val = m_TLDConstants12;
            } else {
                ret_val = m_TLDConstants11;
            }
        }

        return ret_val;
    }

    /**
     * Returns the element's trimmed text when cur_val is null or empty. Throws missingPCDATA when
     * the element has no text, and multipleElements when cur_val already holds a value from an
     * earlier element of the same name.
     */
    protected static final String processElementText(final Element elem,
    String cur_val) {
        final String elem_text = getElementText(elem);
        if ((elem_text == null) || (elem_text.length() == 0)) {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, elem.getTagName());
        } else {
            if ((cur_val != null) && (cur_val.length() > 0)) {
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MULTIPLE_ELEMENTS, elem.getTagName());
            }

            cur_val = elem_text;
        }
        return cur_val;
    }

    /**
     * normalize merges adjacent text nodes in place, so the first child holds the whole text. Only
     * that first child is read, so an empty element, or one that starts with a comment or child
     * element, yields null.
     */
    protected static final String getElementText(final Element elem) {
        String ret_val = null;

        if (elem.hasChildNodes()) {
            elem.normalize();

            final Node text_node = elem.getFirstChild();
            switch (text_node.getNodeType()) {
                case Node.TEXT_NODE:
                    ret_val = ((Text)text_node).getData().trim();
                    break;
                case Node.CDATA_SECTION_NODE:
                    ret_val = ((CDATASection)text_node).getData().trim();
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                case Node.ELEMENT_NODE:
                case Node.ATTRIBUTE_NODE:
                case Node.ENTITY_NODE:
                default:
                    break;
            }

        }
        return ret_val;
    }
}
