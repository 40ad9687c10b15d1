<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/page">
		<xsl:value-of select="title"/>
		<xsl:for-each select="item"><xsl:text>&#10;* </xsl:text><xsl:value-of select="."/></xsl:for-each>
		<xsl:text>&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
