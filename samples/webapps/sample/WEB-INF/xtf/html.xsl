<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:s="urn:hpas:sample" exclude-result-prefixes="s">
  <xsl:output method="html"/>
  <xsl:template match="/s:greeting">
    <html><body><h1>Hello, <xsl:value-of select="s:to"/>!</h1></body></html>
  </xsl:template>
</xsl:stylesheet>
