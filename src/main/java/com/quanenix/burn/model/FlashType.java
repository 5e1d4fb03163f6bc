/*
 * Enumerates the storage media a partition can target and picks which of them each kind of burner
 * offers. It returns either display strings for a selector or enum constants, depending on
 * command-line mode and on FastbootView's UFS, SSD and chip-series checks. Helpers also scan
 * PartitionItem lists to collect the distinct flash types that are present or checked. Other
 * helpers test those types against a given type by substring match on the constant names, so a
 * query for emmc also matches emmc0 or emmcboot1.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IAddressBurner;
import com.quanenix.burn.model.devices.IBootBurner;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.IPartitionBurner;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.burners.FastbootBurner;
import com.quanenix.burn.model.devices.burners.MergeBurner;
import com.quanenix.burn.model.devices.burners.PartitionBurner;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.util.ArrayList;
import java.util.List;

public enum FlashType {
	nand,
	spi,
	ddr,
	emmc,
	eeprom,
	ufs,
	emmc0,
	emmc1,
	emmc2,
	ssd,
	ufs1,
	emmcboot0,
	emmcboot1,
	emmcboot2
	;

	/**
	 * Display labels for nand and spi; PartitionItem.conversionName maps these labels back to the
	 * constants, while every other type is shown by name().
	 */
	public static final String nandName = "spi nand/nand";
	public static final String spiName = "spi nor";

	public static String[] getItems() {
		return new String[] { nandName, spiName, ddr.name(), emmc.name(), eeprom.name(), ufs.name() };
	}

	/**
	 * Checks run in order, so a burner that implements several interfaces gets the first list that
	 * matches, with ICommonBurner tested first. A null burner matches no instanceof test and falls
	 * through to getItems().
	 */
	public static String[] getItems(IBurner burner) {
		if (burner instanceof ICommonBurner) {
			ArrayList<String> items = new ArrayList<String>();
			boolean isUfs = FastbootView.isSupportUfsSeries();
			items.add(nandName);
			items.add(spiName);
			items.add(emmc.name());
			// With UFS support the common list reaches eight entries before the SSD check: nand,
			// spi, emmc, ufs and ufs1, plus three emmc variants chosen by the chip-series check.
			if (isUfs) {
				items.add(ufs.name());
				items.add(ufs1.name());
				boolean isChipBranchSeries8 = FastbootView.isChipBranchSeries8();
				if (isChipBranchSeries8) {
					items.add(emmcboot0.name());
					items.add(emmcboot1.name());
					items.add(emmcboot2.name());
				} else {
					items.add(emmc0.name());
					items.add(emmc1.name());
					items.add(emmc2.name());
				}
			}
			boolean isSsd = FastbootView.isSupportSsdSeries();
			if (isSsd) {
				items.add(ssd.name());
			}
			String[] arrayList = new String[items.size()];
			items.toArray(arrayList);
			return arrayList;
		} else if (burner instanceof EmmcBurner) {
			if (FastbootView.isSupportUfsSeries()) {
				return new String[] { emmc.name(), ufs.name() };
			} else {
				return new String[] { emmc.name() };
			}
		} else if (burner instanceof IMergeBurner) {
			if (FastbootView.isSupportUfsSeries()) {
				return new String[] { nandName, spiName, emmc.name(), ufs.name() };
			} else {
				return new String[] { nandName, spiName, emmc.name() };
			}
		} else if (burner instanceof IAddressBurner || burner instanceof IPartitionBurner) {
			return new String[] { nandName, spiName };
		} else if (burner instanceof IBootBurner) {
			return new String[] { nandName, spiName, ddr.name() };
		} else {
			return getItems();
		}
	}

	/**
	 * Unlike getItems, this compares exact classes with ==, so a subclass of a listed burner falls
	 * through to values().
	 */
	public static FlashType[] getFlashTypes(Class<?> type) {
		// Command-line mode returns a fixed six-type list whatever the class.
		if (ToolUtils.isCmdLine()) {
			return new FlashType[] { FlashType.nand, FlashType.spi, FlashType.emmc, FlashType.ddr, FlashType.ufs, FlashType.ssd };
		}
		if (type == CommonBurner.class) {
			if (FastbootView.isSupportUfsSeries()) {
				return new FlashType[] { FlashType.nand, FlashType.spi, FlashType.emmc, FlashType.ufs, FlashType.ssd };
			} else {
				return new FlashType[] { FlashType.nand, FlashType.spi, FlashType.emmc };
			}
		} else if (type == EmmcBurner.class) {
			if (FastbootView.isSupportUfsSeries()) {
				return new FlashType[ ] { FlashType.emmc, FlashType.ufs };
			} else {
				return new FlashType[ ] { FlashType.emmc };
			}
		} else if (type == MergeBurner.class) {
			return new FlashType[] { FlashType.nand, FlashType.spi, FlashType.emmc };
		} else if (type == AddressBurner.class || type == PartitionBurner.class) {
			return new FlashType[] { FlashType.nand, FlashType.spi };
		} else if (type == FastbootBurner.class) {
			return new FlashType[] { FlashType.nand, FlashType.spi, FlashType.ddr };
		} else {
			return values();
		}
	}

	/**
	 * Dispatches on the runtime class, so a null argument throws NullPointerException.
	 */
	public static FlashType[] getFlashTypes(Object type) {
		return getFlashTypes(type.getClass());
	}

	/**
	 * Keeps first-seen order and drops duplicates through contains; a null flash type is also kept
	 * once.
	 */
	public static ArrayList<FlashType> getCurAllFlashTypes(List<PartitionItem> parts) {
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			FlashType flashType = partitionItem.getFlashType();
			if (!hasFlashTypes.contains(flashType)) {
				hasFlashTypes.add(flashType);
			}
		}
		return hasFlashTypes;
	}

	/**
	 * Same collection as getCurAllFlashTypes, but only checked items count.
	 */
	public static ArrayList<FlashType> getCurFlashTypes(List<PartitionItem> parts) {
		ArrayList<FlashType> hasFlashTypes = new ArrayList<FlashType>();
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				FlashType flashType = partitionItem.getFlashType();
				if (!hasFlashTypes.contains(flashType)) {
					hasFlashTypes.add(flashType);
				}
			}
		}
		return hasFlashTypes;
	}

	/**
	 * True when every checked item fuzzily matches flashType, so an empty list, or one with
	 * nothing checked, also gives true.
	 */
	public static boolean isOnlyEmmc(List<PartitionItem> parts, FlashType flashType) {
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked() && !fuzzyCompareFlash(partitionItem.getFlashType(), flashType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true at the first checked item that matches; an empty list gives false.
	 */
	public static boolean isEmmc(List<PartitionItem> parts, FlashType flashType) {
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked() && (fuzzyCompareFlash(partitionItem.getFlashType(), flashType))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Ignores the checked state: every item must match, so items of type emmc1 pass for flashType
	 * emmc.
	 */
	public static boolean isOnlySelectCurFlashType(List<PartitionItem> parts, FlashType flashType) {
		for (PartitionItem partitionItem : parts) {
			if (!fuzzyCompareFlash(partitionItem.getFlashType(), flashType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same test as isOnlyEmmc: only checked items must match.
	 */
	public static boolean isOnlySelectFlashType(List<PartitionItem> parts, FlashType flashType) {
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked() && !fuzzyCompareFlash(partitionItem.getFlashType(), flashType)) {
				return false;
			}
		}
		return true;
	}

	public static boolean fuzzyCompareFlash(FlashType flashType1, FlashType flashType2) {
		// Tests whether the second name occurs inside the first. So (emmcboot0, emmc) and (ufs1,
		// ufs) match, but (emmc, emmc0) does not. A null argument throws NullPointerException.
		if (flashType1.toString().indexOf(flashType2.toString()) == -1) {
			return false;
		}
		return true;
	}

}
