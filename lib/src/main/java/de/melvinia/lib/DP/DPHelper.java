package de.melvinia.lib.DP;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class DPHelper
{
	/**
	 * Decodes the credentials of a Basic "Authorization" header.
	 * @param request the request carrying the header
	 * @return the decoded "user:password"
	 */
	public static String getDecodedAuthHeader(HttpServletRequest request)
	{
		// "Basic dXNlcjpwYXNzd29yZA==": the Base64 part follows the scheme name
		String header = request.getHeader("Authorization").trim();
		// Takes everything after the first space; with no space indexOf gives -1, and the whole
		// header is decoded. The header must be present, or trim throws.
		String encoded = header.substring(header.indexOf(' ') + 1).trim();
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
