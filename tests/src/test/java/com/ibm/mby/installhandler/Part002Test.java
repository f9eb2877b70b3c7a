package com.ibm.mby.installhandler;

/** The jobs of part 002: CheckInstall and ADInstallHandler from 002_installhandler/target/installhandler.jar. */
public class Part002Test extends HandlerPartChecks {

	public Part002Test() throws Exception {
		super("002");
	}
}
