<?xml version="1.0" encoding="UTF-8"?>
<!-- The patient instance of a submitted form as an HL7 v2 ADT^A08 message. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:default="http://orionhealth.com/soprano/forms/form"
	xmlns:xforms="http://www.w3.org/2002/xforms">
	<xsl:output method="text"/>
	<xsl:param name="sendingApplication" select="'FORMS'"/>
	<xsl:template match="/">
		<xsl:variable name="patient" select="//patient"/>
		<xsl:text>MSH|^~\&amp;|</xsl:text><xsl:value-of select="$sendingApplication"/><xsl:text>|||||ADT^A08|1|P|2.4&#13;</xsl:text>
		<xsl:text>PID|||</xsl:text><xsl:value-of select="$patient/nhi"/><xsl:text>||</xsl:text><xsl:value-of select="$patient/name"/><xsl:text>&#13;</xsl:text>
		<xsl:text>PD1||||</xsl:text><xsl:value-of select="$patient/gp"/><xsl:text>&#13;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
