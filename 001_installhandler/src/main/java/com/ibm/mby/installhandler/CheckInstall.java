/*
 * Blocks installing a feature unless a given plugin at a given version is present. On
 * installInitiated it reads checkinstall.properties from the folder of the feature's image file.
 * When feature, version and message are all set, it looks that plugin up in the registry. A
 * missing or incomplete file, or a plugin that is not found, aborts the install with a
 * CoreException carrying the message.
 */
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

public class CheckInstall extends BaseInstallHandler {
	
	public final String defaultMessage = "Attempting to apply a feature to a different product than it is intended for. Aborting Install";	
	public final String PROP_FILE = "checkinstall.properties";
	private String id;
	private String version;
	private String message;
	
	
	/**
	 * @see IInstallHandler#installInitiated()		
	 */
	// Checks for the products plug-in and compares version
	public void installInitiated() throws CoreException {
		super.installInitiated();
		
		IPluginDescriptor pd = null;		
		// If the file is missing, unreadable or lacks a key, pd stays null, so the install is
		// refused with the default message.
		if (loadProperties()) { // checkinstall.properties exist so read values
			pd = Platform.getPluginRegistry().getPluginDescriptor(id, new PluginVersionIdentifier(version));
		} else  { // if no checkinstall.properties or the file is bad 
			message = defaultMessage;
		}

		// install is aborted
		if (pd == null) {
			IStatus status = new Status(IStatus.ERROR,"update",0,message,null);
			throw new CoreException(status);			
		} 
					
	}

	
	private boolean loadProperties() {
		Properties prop = new Properties();
		// The properties file is looked for beside the feature's image file.
		File imageFile = new File(super.feature.getImage().getFile());
		InputStream in = null;
		String propertiesFile = imageFile.getParent() + File.separator + PROP_FILE;
		boolean success = false;
		
		try {
			
			in = new FileInputStream(propertiesFile);
			
		if (in != null) {					
					try {
						prop.load(in);
					} finally {
						in.close();
					}
					id = prop.getProperty("feature");
					version = prop.getProperty("version");
					message = prop.getProperty("message");
			
					// All three keys are required; the message is only used when the plugin lookup
					// fails.
					if (id!=null && version!=null && message!=null)
						success = true;				
				}
		} catch (IOException e) { /* do nothing */	}
		
		return success;		
	}
}
