<?xml version="1.0" encoding="UTF-8"?>
<!-- does not compile: for the error path -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/"><xsl:value-of select="(("/></xsl:template>
</xsl:stylesheet>
