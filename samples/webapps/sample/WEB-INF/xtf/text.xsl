<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:s="urn:hpas:sample" exclude-result-prefixes="s">
  <xsl:output method="text"/>
  <xsl:template match="/s:greeting">Hello, <xsl:value-of select="s:to"/>.</xsl:template>
</xsl:stylesheet>
