package com.ibm.mby.installhandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.BaseInstallHandler;

/**
 * CheckInstall - This class insures that the package being applied
 * belongs to the product to which it is being applied!
 */
public class CheckInstall extends BaseInstallHandler
{
	/**
	 * Called when the install starts; throwing here vetoes it.
	 */
	public void installInitiated() throws CoreException
	{
		super.installInitiated();
		// Only the bare identifier is compared, so any installed version of that plugin counts as
		// a match.
		String identifier = super.feature.getVersionedIdentifier().getIdentifier();

		//if no plugin with the feature's identifier is installed then
		//  the package doesn't belong to the product we're installing to.
		if(Platform.getPlugin(identifier) == null)
		{
		    Status status = new Status(IStatus.ERROR, "update", 0, "Attempting to apply " + identifier + " to a product to which it doesn't belong ", null);
		    // The error status aborts the install.
		    throw new CoreException(status);
		}//end if
	}//end installInitiated
}//end class
