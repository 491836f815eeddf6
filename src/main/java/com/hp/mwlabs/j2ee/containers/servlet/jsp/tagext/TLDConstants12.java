/*
 * Sets the JSP 1.2 element names, which are hyphenated (tlib-version, tag-class, body-content). It
 * also fills in the elements the 1.1 constants leave empty: display name, icons, validator with
 * its init parameters, listener, variable and example.
 */
package com.hp.mwlabs.j2ee.containers.servlet.jsp.tagext;

/**
  * TLD element names and default values for JSP 1.2 tag libraries.
  */
public class TLDConstants12 extends TLDConstants {
    public TLDConstants12() {
        TAG_TAGLIB = "taglib";
        TAG_TLIB_VERSION = "tlib-version";
        TAG_JSP_VERSION = "jsp-version";
        TAG_SHORT_NAME = "short-name";
        TAG_URI = "uri";

        TAG_DISPLAY_NAME = "display-name"; // 1.2 only
        TAG_SMALL_ICON = "small-icon";
        TAG_LARGE_ICON = "large-icon";
        TAG_DESCRIPTION = "description";
        TAG_VALIDATOR = "validator";
        TAG_VALIDATOR_CLASS = "validator-class";
        TAG_INIT_PARAM = "init-param";

        TAG_PARAM_NAME = "param-name";
        TAG_PARAM_VALUE = "param-value";

        TAG_LISTENER = "listener";
        TAG_LISTENER_CLASS = "listener-class";
        TAG_TAG = "tag";
        TAG_NAME = "name";
        TAG_TAG_CLASS = "tag-class";
        TAG_TEI_CLASS = "tei-class";
        TAG_BODY_CONTENT = "body-content";

        // Names of the variable element and its children, which exist only in this version.
        TAG_VARIABLE = "variable";
        TAG_NAME_GIVEN = "name-given";
        TAG_NAME_FROM_ATTRIBUTE = "name-from-attribute";
        TAG_VARIABLE_CLASS = "variable-class";
        TAG_DECLARE = "declare";
        TAG_SCOPE = "scope";

        TAG_ATTRIBUTE = "attribute";

        //sub-tags
        TAG_REQUIRED = "required";
        TAG_RTEXPRVALUE = "rtexprvalue";
        TAG_TYPE = "type";

        TAG_EXAMPLE = "example"; // 1.2 only

        //default vars
        DEFAULT_VALUE_TAG_BODY_CONTENT = "JSP";
        DEFAULT_VALUE_TAG_VARIABLE_CLASS = "java.lang.String";
        DEFAULT_VALUE_TAG_DECLARE = "true";
        DEFAULT_VALUE_TAG_SCOPE = "NESTED";
        DEFAULT_VALUE_TAG_REQUIRED = "false";
        DEFAULT_VALUE_TAG_RTEXPRVALUE = "false";
        DEFAULT_VALUE_TAG_TYPE = "java.lang.String";
    }
}
