/*
 * Two chip identifiers, plus helpers that collect the distinct chip IDs used by a partition list
 * in first-seen order.
 */
package com.quanenix.burn.model;

import java.util.ArrayList;
import java.util.List;

public enum ChipID {
	chip0, chip1;
	public static final String CHIP = "chip";

	public static ArrayList<ChipID> getChipIDInParts(List<PartitionItem> parts){
		ArrayList<ChipID> hasChipIDs = new ArrayList<ChipID>();
		for(PartitionItem p: parts){
			ChipID id = p.getChipID();
			if(!hasChipIDs.contains(id)){
				hasChipIDs.add(id);
			}
		}
		return hasChipIDs;
	}

	/**
	 * Like getChipIDInParts but skips unchecked partitions; checked ones on chip1 then chip0 give
	 * [chip1, chip0].
	 */
	public static ArrayList<ChipID> getExistChipIDInParts(List<PartitionItem> parts) {
		ArrayList<ChipID> hasChipIDs = new ArrayList<ChipID>();
		for (PartitionItem p : parts) {
			if (p.isChecked()) {
				ChipID id = p.getChipID();
				if (!hasChipIDs.contains(id)) {
					hasChipIDs.add(id);
				}
			}
		}
		return hasChipIDs;
	}
}
