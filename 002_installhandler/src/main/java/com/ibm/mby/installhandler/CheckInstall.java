package com.ibm.mby.installhandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.BaseInstallHandler;

/**
 *  This class is used to allow a check before installing to a specific target
 *  which during feature installation, checks to see if the feature is intended
 *  for the current install product. Only the feature and version id is checked.
 *  
 *  Customize this feature by including file checkinstall.properties at the root of your feature that
 *  contains the desired feature and version id for your target. See example below:
 *  # Configure information for CheckInstall
 *  #################
 *  feature=feature id for hardware product
 *  version=version string that matches target feature
 *  message=message to print on failed load of target feature
 */
public class CheckInstall extends BaseInstallHandler {

	public final String defaultMessage = "Attempting to apply a feature to a different product than it is intended for. Aborting Install";
	public final String PROP_FILE = "checkinstall.properties";

	private String id;
	private String version;
	private String message;

	/**
	 * @see org.eclipse.update.core.BaseInstallHandler#installInitiated()
	 */
	public void installInitiated() throws CoreException {
		
		super.installInitiated();
		IPluginDescriptor p = null;
		
		// If the properties cannot be loaded, p stays null and the install always aborts with the
		// default message.
		boolean rc = loadProperties();
		
		if (rc) {
			// id is looked up as a plugin descriptor that must match this exact id and version. No
			// match aborts the install with the configured message.
			p =
				Platform.getPluginRegistry().getPluginDescriptor(
					id,
					new PluginVersionIdentifier(version));
		} else {
			message = defaultMessage;
		}
		
		if (p == null) {
			Status status = new Status(IStatus.ERROR, "update", 0, message, null);
			throw new CoreException(status);
		}	
	}

	private boolean loadProperties() {

		boolean rc = false;
		Properties init = new Properties();
		
		// checkinstall.properties is read from the directory containing the feature image file, so
		// the feature must declare an image.
		File imageFile = new File(super.feature.getImage().getFile());
		String propertiesFile =  imageFile.getParent() + File.separator + PROP_FILE;

		InputStream in;
		try {
			in = new FileInputStream(propertiesFile);
			if (in != null) {
				try {
					init.load(in);
				} finally {
					in.close();
				}

				id = init.getProperty("feature");
				version = init.getProperty("version");
				message =  init.getProperty("message");
				// All three keys are required; if any one is missing, the default message is used.
				if (id != null && version != null && message != null) {
					rc = true;
				}
			}
		} catch (IOException e) {
			//Ignore for now.
		}
		// A missing or unreadable file is not reported here; it only makes the result false.
		return rc;
	}
}
