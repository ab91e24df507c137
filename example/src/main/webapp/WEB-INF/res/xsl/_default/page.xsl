<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<!-- the page data XML: 003_main names the user element username, the other parts guh_username -->
	<xsl:template match="/data">
		<html>
			<head>
				<title>Example</title>
				<link rel="stylesheet" href="style.css"/>
			</head>
			<body>
				<h1>Example page</h1>
				<table>
					<tr><th>User</th><td><xsl:value-of select="guh_username | username"/></td></tr>
					<tr><th>Language</th><td><xsl:value-of select="language"/></td></tr>
					<tr><th>Language folder</th><td><!--PORTAL:LANGUAGE--></td></tr>
					<tr><th>Device</th><td><xsl:value-of select="device"/></td></tr>
					<tr><th>Content ID</th><td><xsl:value-of select="contentID"/></td></tr>
					<tr><th>Display mode</th><td><xsl:value-of select="displayMode"/></td></tr>
					<tr><th>Portal path</th><td><xsl:value-of select="pathPortal"/></td></tr>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
