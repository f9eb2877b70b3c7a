package com.ibm.mby.installhandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A host laid out by host/run.sh in tests/target/<name>/host, fresh for each run of the tests, that installs
 * the example features from the site that example/build-site.sh builds.
 */
class Host {

	private static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
	private static final File TARGET = new File(ROOT, "tests/target");
	private static final Map<String, Host> HOSTS = new HashMap<String, Host>();
	private static File site;

	/** HOST_DIR: the install path, with product/eclipse below it. */
	final File dir;

	private Host(File dir) {
		this.dir = dir;
	}

	static synchronized Host of(String name) throws Exception {
		if (site == null) {
			site = new File(TARGET, "site");
			run(null, new File(ROOT, "example/build-site.sh").getPath(), site.getPath());
		}
		Host host = HOSTS.get(name);
		if (host == null) {
			File top = new File(TARGET, name);
			if (top.exists()) {
				try (Stream<Path> paths = Files.walk(top.toPath())) {
					paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
			host = new Host(new File(top, "host"));
			HOSTS.put(name, host);
		}
		return host;
	}

	/** Installs the example feature with the host and returns what the host printed. */
	String install(String featureId) throws Exception {
		return run(dir, new File(ROOT, "host/run.sh").getPath(), "-command", "install", "-featureId", featureId,
				"-version", "1.0.0", "-from", site.toURI().toString());
	}

	static boolean installed(String output) {
		return output.contains("has successfully been installed") && !output.contains("Command failed");
	}

	String read(String path) throws Exception {
		return Files.readString(new File(dir, path).toPath()).trim();
	}

	/** The block that the feature's install appended to logs/ad_install_log.txt, from its header on. */
	String logBlock(String featureId) throws Exception {
		String log = read("logs/ad_install_log.txt");
		int start = log.indexOf("Feature: " + featureId + "_1.0.0");
		if (start < 0)
			return "";
		int end = log.indexOf("Date:", start);
		return log.substring(start, end < 0 ? log.length() : end);
	}

	private static String run(File hostDir, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (hostDir != null)
			builder.environment().put("HOST_DIR", hostDir.getPath());
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", command) + " failed:\n" + output);
		return output;
	}
}
