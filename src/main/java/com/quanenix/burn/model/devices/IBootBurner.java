/*
 * Describes a burner that writes a file to a chosen flash type. The chip ID is set through
 * setFlashId and read back through getChipID.
 */
package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.define.IBurner;

/**
 * boot烧写器
 */
public interface IBootBurner extends IBurner{

	FlashType getFlashType();
	String getFile();
	
	void setFlashType(FlashType type);
	void setFile(String file);
	
	void setFlashId(ChipID chipID);
	
	/**
	 * 获取FlashID
	 * @return
	 */
	ChipID getChipID();
}
