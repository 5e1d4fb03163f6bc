/*
 * Extends the boot burner with an address and a length, both held as strings, together with erase
 * and upload operations.
 */
package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IErasable;
import com.quanenix.burn.model.define.IUploadable;

/**
 * 用于地址块展示
 */
public interface IAddressBurner extends IBootBurner,IErasable,IUploadable{

	public String getLength();
	public void setLength(String lengthValueString);
	
	public String getAddress();
	void setAddress(String addressString);
}
