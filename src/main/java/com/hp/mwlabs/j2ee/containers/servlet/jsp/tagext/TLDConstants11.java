/*
 * Sets the JSP 1.1 element names, which run words together (tlibversion, tagclass), and leaves the
 * elements 1.1 lacks, such as variable, validator and listener, as empty strings.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

/**
  * TLD element names and default values for JSP 1.1 tag libraries.
  */
public class TLDConstants11 extends TLDConstants {
    public TLDConstants11() {
        TAG_TAGLIB = "taglib";
        TAG_TLIB_VERSION = "tlibversion";
        TAG_JSP_VERSION = "jspversion";
        TAG_SHORT_NAME = "shortname";
        TAG_URI = "uri";

        // In 1.1 the description element is named info, while the 1.2 constants call it
        // description.
        TAG_DESCRIPTION = "info";

        TAG_TAG = "tag";

        TAG_TAG_CLASS = "tagclass";
        TAG_TEI_CLASS = "teiclass";
        TAG_BODY_CONTENT = "bodycontent";

        TAG_ATTRIBUTE = "attribute";
        TAG_NAME = "name";

        //sub-tags
        TAG_REQUIRED = "required";
        TAG_RTEXPRVALUE = "rtexprvalue";
        TAG_TYPE = "type";

        //default vars
        DEFAULT_VALUE_TAG_JSP_VERSION = "1.1";
        DEFAULT_VALUE_TAG_BODY_CONTENT = "JSP";
        DEFAULT_VALUE_TAG_REQUIRED = "false";
        DEFAULT_VALUE_TAG_RTEXPRVALUE = "false";
        DEFAULT_VALUE_TAG_TYPE = "java.lang.String";
    }
}
