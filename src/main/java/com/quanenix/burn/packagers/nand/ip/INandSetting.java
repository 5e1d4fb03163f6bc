/*
 * Contract for listing flash options offered for a burner and building ECC-bearing page data.
 */
package com.quanenix.burn.packagers.nand.ip;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.packagers.nand.FlashOption;

public interface INandSetting {

	public FlashOption[] getAvailableOptions(IBurner burner);
	public byte[] genPageData(byte[] pagebuf, FlashOption option, int oobSize);
}
