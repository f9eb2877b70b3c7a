/*
 * Installs two features into host "003": com.ibm.wasexpress must install, while example.check003
 * must be vetoed.
 */
package com.ibm.mby.installhandler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The job of part 003: CheckInstall by the feature's own id. */
public class Part003Test {

	@Test
	public void checkInstallGoesOnOnlyWhenAPluginHasTheFeaturesId() throws Exception {
		Host host = Host.of("003");
		String output = host.install("com.ibm.wasexpress");
		assertTrue(output, Host.installed(output));

		output = host.install("example.check003");
		assertFalse(output, Host.installed(output));
		// The expected message ends with a space and is matched exactly.
		assertTrue(output, output.contains("CoreException: Attempting to apply example.check003 to a product to which it doesn't belong "));
	}
}
