/*
 * Pairs each upload option with the display text kept in a static HashMap, so a list can show the
 * texts and map the chosen one back to an option.
 */
package com.quanenix.burn.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public enum UploadOption {

	DATA_NO_OOB,	
	DATA_OOB;

	private static HashMap<UploadOption, String> map = new HashMap<UploadOption, String>();

	static {
		map.put(DATA_NO_OOB, "Data without OOB(such as fastboot/kernel/ubifs/ etc.)");
		map.put(DATA_OOB, 	 "Data with OOB(such as yaffs etc.)");
	}

	public static String[] descriptions() {
		Collection<String> values = map.values();
		// The order follows HashMap iteration, not declaration order.
		return values.toArray(new String[values.size()]);
	}

	public static String description(UploadOption option) {
		return map.get(option);
	}

	/**
	 * Matching is exact and case-sensitive; null or unknown text gives null.
	 */
	public static UploadOption findUpdateOption(String desc) {
		if(desc == null) return null;

		Set<UploadOption> keySet = map.keySet();
		for (UploadOption option : keySet) {
			if (desc.equals(description(option))) {
				return option;
			}
		}
		return null;
	}
}
