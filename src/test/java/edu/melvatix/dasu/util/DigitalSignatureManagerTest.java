/*
 * Checks DigitalSignatureManager.verify on a copied rules file and its signature: the matching
 * pair verifies, a missing signature or rules file gives false rather than an exception, and the
 * rules fail to verify once text has been appended.
 */
package edu.melvatix.dasu.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DigitalSignatureManagerTest {
	@TempDir
	Path dir;

	/**
	 * Copies the class-path resource into the temporary directory so that it can be changed
	 * without touching the resource; Files.copy throws if the target already exists.
	 */
	private Path copy(String resource) throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
			Path file = dir.resolve(resource);
			Files.copy(in, file);
			return file;
		}
	}

	@Test
	void acceptsOnlyTheSignedRules() throws Exception {
		Path rules = copy("interferencedetectionRules.drl");
		Path signature = copy("interferencedetectionRules.signature");
		assertTrue(DigitalSignatureManager.verify(rules.toString(), signature.toString()));

		assertFalse(DigitalSignatureManager.verify(rules.toString(), dir.resolve("none.signature").toString()));
		assertFalse(DigitalSignatureManager.verify(dir.resolve("none.drl").toString(), signature.toString()));

		Files.write(rules, "\n// added after signing\n".getBytes(), StandardOpenOption.APPEND);
		assertFalse(DigitalSignatureManager.verify(rules.toString(), signature.toString()));
	}
}
