/*
 * Runs the handler checks shared by parts 001 and 002; each subclass passes its part number, which
 * picks both its host and the example feature ids. Each test installs a feature through
 * Host.install, judges success from the printed output with Host.installed, and then checks files
 * under the host directory or the feature's block in logs/ad_install_log.txt. All test methods of
 * one subclass share one host, so features accumulate in it across tests.
 */
package com.ibm.mby.installhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The jobs of parts 001 and 002, which hold the same two handlers written apart: each subclass runs them
 * against its part's jar, in a host of its own.
 */
public abstract class HandlerPartChecks {

	/**
	 * The text expected in the CoreException when the checked feature carries no properties file
	 * to supply its own message.
	 */
	private static final String DEFAULT_MESSAGE = "Attempting to apply a feature to a different product than it is intended for. Aborting Install";
	/**
	 * Plugin folder relative to the install path, where the replace fix writes lib/fix.txt and its
	 * custom.fix.backup folder.
	 */
	private static final String PLUGIN = "product/eclipse/plugins/com.ibm.wasexpress_1.0.0/";

	private final String part;
	private final Host host;

	/**
	 * JUnit builds one instance per test method, but Host.of returns the same Host for the same
	 * name, so the directory is cleared only on the first call.
	 */
	protected HandlerPartChecks(String part) throws Exception {
		this.part = part;
		this.host = Host.of(part);
	}

	@Test
	public void checkInstallGoesOnWhenTheNamedPluginIsAtThatVersion() throws Exception {
		// With part "001" this installs "example.check001".
		String output = host.install("example.check" + part);
		assertTrue(output, Host.installed(output));
	}

	@Test
	public void checkInstallVetoesAWrongVersionWithTheFilesMessageAndAMissingFileWithTheDefault() throws Exception {
		// The wrongversion feature is expected to fail with its own file's message naming version
		// 9.0.0, not the default.
		String output = host.install("example.check" + part + ".wrongversion");
		assertFalse(output, Host.installed(output));
		assertTrue(output, output.contains("CoreException: This feature needs com.ibm.wasexpress 9.0.0"));

		output = host.install("example.check" + part + ".noprops");
		assertFalse(output, Host.installed(output));
		assertTrue(output, output.contains("CoreException: " + DEFAULT_MESSAGE));
	}

	@Test
	public void deployUnzipsEachArchiveToTheFolderItsIdIsMappedTo() throws Exception {
		String output = host.install("example.ad" + part + ".deploy");
		assertTrue(output, Host.installed(output));
		assertEquals("deployed by app.zip", host.read("app/deployed.txt"));
		assertEquals("deployed by ext.zip", host.read("lib/ext/ext.txt"));
		String block = host.logBlock("example.ad" + part + ".deploy");
		// Expects the canonical form of the host path, so a relative or linked directory must
		// still match.
		assertTrue(block, block.contains("calling method unzip to " + host.dir.getCanonicalPath() + "/lib/ext"));
	}

	@Test
	public void replaceFixMovesTheFilesItOverwritesIntoThePluginsBackupFolder() throws Exception {
		String output = host.install("example.ad" + part + ".fixr");
		assertTrue(output, Host.installed(output));
		assertEquals("replaced by fixr.zip", host.read(PLUGIN + "lib/fix.txt"));
		assertEquals("before the fix", host.read(PLUGIN + "custom.fix.backup/fix.txt"));
	}

	@Test
	public void backupFixMovesTheFilesItOverwritesIntoItsFolderUnderTheInstallPath() throws Exception {
		String output = host.install("example.ad" + part + ".fixb");
		assertTrue(output, Host.installed(output));
		assertEquals("replaced by fixb.zip", host.read("lib/base.txt"));
		assertEquals("before the fix", host.read("backup/base.txt"));
	}

	@Test
	public void aMissingMappingFileOrAnEntryOutsideTheTargetFailsTheInstallAndIsLogged() throws Exception {
		String output = host.install("example.ad" + part + ".nomap");
		assertFalse(output, Host.installed(output));
		assertTrue(output, output.contains("adinstallhandler.properties (No such file or directory)"));
		String block = host.logBlock("example.ad" + part + ".nomap");
		assertTrue(block, block.contains("ERROR:"));

		output = host.install("example.ad" + part + ".outside");
		assertFalse(output, Host.installed(output));
		assertTrue(output, output.contains("outside of the target directory: ../outside.txt"));
		// The entry ../outside.txt would land beside the host directory, so nothing may exist
		// there.
		assertFalse(new File(host.dir.getParentFile(), "outside.txt").exists());
		block = host.logBlock("example.ad" + part + ".outside");
		assertTrue(block, block.contains("ERROR:"));
	}

	@Test
	public void deployGoesOnWhenTheLogCannotBeOpened() throws Exception {
		// A separate host, such as "001-nolog", keeps the blocked log out of the shared host.
		Host other = Host.of(part + "-nolog");
		// A directory at the log file's path stops the log from being opened as a file; mkdirs
		// returns true because the new host was just cleared.
		assertTrue(new File(other.dir, "logs/ad_install_log.txt").mkdirs());
		String output = other.install("example.ad" + part + ".deploy");
		assertTrue(output, Host.installed(output));
		assertEquals("deployed by ext.zip", other.read("lib/ext/ext.txt"));
	}
}
