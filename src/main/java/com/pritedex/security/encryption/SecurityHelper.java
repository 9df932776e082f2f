/*
 * Holds only a class-level logger and declares no methods or other state.
 */
package com.pritedex.security.encryption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityHelper {
	private static Log log = LogFactory.getLog(SecurityHelper.class);
}
