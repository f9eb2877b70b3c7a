package com.ibm.mby.installhandler;

/** The jobs of part 001: CheckInstall and ADInstallHandler from 001_installhandler/target/installhandler.jar. */
public class Part001Test extends HandlerPartChecks {

	public Part001Test() throws Exception {
		super("001");
	}
}
