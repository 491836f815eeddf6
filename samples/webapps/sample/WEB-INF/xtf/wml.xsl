<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:s="urn:hpas:sample" exclude-result-prefixes="s">
  <xsl:output method="xml" doctype-public="-//WAPFORUM//DTD WML 1.1//EN" doctype-system="http://www.wapforum.org/DTD/wml_1.1.xml"/>
  <xsl:template match="/s:greeting">
    <wml><card id="hello"><p>Hello, <xsl:value-of select="s:to"/>!</p></card></wml>
  </xsl:template>
</xsl:stylesheet>
