package com.fenreren.support.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A PKCS12 key store made once a test run with the JDK's keytool. Its entries: "ca", a self-signed
 * EC certificate authority; "leaf", an EC key whose certificate ca signed, with the chain leaf, ca;
 * "expired", valid until a year ago; "future", valid from next year; "secret", an AES key;
 * "trusted", ca's certificate alone.
 */
public final class TestKeyStore {

	public static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Built on first use and shared by every later call; synchronized so concurrent test classes
	 * build it only once.
	 */
	private static Path path;

	private TestKeyStore() {
	}

	public static synchronized Path path() throws Exception {
		if (path == null) {
			// Under target, in a fresh directory each run, so a store from an earlier run is never
			// reused.
			Path dir = Files.createTempDirectory(Paths.get("target"), "keystore");
			Path store = dir.resolve("store.p12");
			String request = dir.resolve("leaf.csr").toString();
			String leaf = dir.resolve("leaf.cer").toString();
			String ca = dir.resolve("ca.cer").toString();
			// bc:c gives ca a critical basic constraints extension, marking it a certificate
			// authority.
			keytool(store, "-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=Test CA", "-ext", "bc:c");
			keytool(store, "-genkeypair", "-alias", "leaf", "-keyalg", "EC", "-dname", "CN=Leaf");
			// Request, sign with ca, then import the reply: this order leaves leaf's entry holding
			// the chain leaf, ca.
			keytool(store, "-certreq", "-alias", "leaf", "-file", request);
			keytool(store, "-gencert", "-alias", "ca", "-infile", request, "-outfile", leaf);
			keytool(store, "-importcert", "-alias", "leaf", "-file", leaf);
			keytool(store, "-exportcert", "-alias", "ca", "-file", ca);
			// -noprompt, since no one is there to confirm the import.
			keytool(store, "-importcert", "-alias", "trusted", "-file", ca, "-noprompt");
			// Starts two years back and lasts 30 days, so it has long expired.
			keytool(store, "-genkeypair", "-alias", "expired", "-keyalg", "EC", "-dname", "CN=Expired", "-startdate", "-2y", "-validity", "30");
			keytool(store, "-genkeypair", "-alias", "future", "-keyalg", "EC", "-dname", "CN=Future", "-startdate", "+1y");
			keytool(store, "-genseckey", "-alias", "secret", "-keyalg", "AES", "-keysize", "128");
			path = store;
		}
		return path;
	}

	/** The store as the JDK itself loads it. */
	public static KeyStore load() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(path())) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	public static byte[] certificate(String alias) throws Exception {
		return load().getCertificate(alias).getEncoded();
	}

	private static void keytool(Path store, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD)));
		// Errors are merged into the output, which is read to the end before waitFor so a full
		// pipe cannot stall keytool; a nonzero exit fails with that output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}
}
