package com.quanenix.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The check behind RegisterDialog's "Register": a code that does not open the tool's "info" is refused before
 * anything is stored (the registry needs the running platform, so reaching it would fail here), and a tool that
 * only claims to be a test build or unlimited does not get past the check.
 */
class RegisterUtilsTest {

	private static Map<String, String> tool() {
		Map<String, String> props = new HashMap<>();
		props.put("build.id", "BurnTool");
		props.put("build.ver", "5.6.12");
		props.put("build.time", "20240102");
		props.put("info", java.util.Base64.getEncoder().encodeToString(new byte[32]));
		return props;
	}

	@Test
	void wrongCodeIsRefused() {
		assertFalse(RegisterUtils.registerCode(tool(), "ABC123"));
	}

	@Test
	void claimsWithoutTheVendorsSignatureDoNotSkipTheCheck() {
		Map<String, String> props = tool();
		props.put("test.build", "true");
		// Both values are valid Base64, so the refusals below come from the checks themselves
		// rather than from a decoding error.
		props.put("sig", java.util.Base64.getEncoder().encodeToString(new byte[46]));
		props.put("lic.type", java.util.Base64.getEncoder().encodeToString("unlimited".getBytes()));

		// Each claim is checked alone, then registerCode is checked with both present, so neither
		// flag lets the code check be skipped.
		assertFalse(TestBuildUtils.isTestBuild(props));
		assertFalse(RegisterUtils.isUnlimited(props));
		assertFalse(RegisterUtils.registerCode(props, "ABC123"));
	}
}
