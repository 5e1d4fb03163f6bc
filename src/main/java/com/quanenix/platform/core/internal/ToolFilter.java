/*
 * Tests whether an installable-unit ID is one of five fixed platform IDs, using exact,
 * case-sensitive matching.
 */
package com.quanenix.platform.core.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Installable units of the tool platform that are filtered out.
 *
 * @noreference
 */
public class ToolFilter {
	
	private final static String FEATURE_GROUP = ".feature.group";

	public final static List<String> filterToolIU = new ArrayList<String>();
	
	static {
		filterToolIU.add("com.quanenix.platform.api");
		filterToolIU.add("com.quanenix.platform.core");
		filterToolIU.add("com.quanenix.platform.doc");
		filterToolIU.add("com.quanenix.platform.ui");
		filterToolIU.add("com.quanenix.platform.update.feature");
	}
	
	public static boolean isToolPlatformFilterIU(String id) {
		
		// The suffix is stripped first so that both forms match:
		// com.quanenix.platform.ui.feature.group becomes com.quanenix.platform.ui.
		if (id.endsWith(FEATURE_GROUP)) {
			id = id.substring(0, id.length() - FEATURE_GROUP.length());
		}
		
		if (filterToolIU.contains(id)) {
			return true;
		}
		return false;
	}
}
