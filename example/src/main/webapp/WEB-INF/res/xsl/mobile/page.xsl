<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<!-- the page data XML: 003_main names the user element username, the other parts guh_username -->
	<xsl:template match="/data">
		<html>
			<head>
				<title>Example (mobile)</title>
				<link rel="stylesheet" href="style.css"/>
			</head>
			<body>
				<h1>Example page, mobile</h1>
				<p>User: <xsl:value-of select="guh_username | username"/></p>
				<p>Language: <xsl:value-of select="language"/> (folder <!--PORTAL:LANGUAGE-->)</p>
				<p>Device: <xsl:value-of select="device"/></p>
				<p>Content ID: <xsl:value-of select="contentID"/></p>
				<p>Display mode: <xsl:value-of select="displayMode"/></p>
				<p>Portal path: <xsl:value-of select="pathPortal"/></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
