package com.quanenix.burn.model.devices.unknown;

import com.quanenix.burn.model.devices.IFrameSetting;

/**
 * The frame setting of an unknown device: the DDR address the boot runs at, as reported by the board when the boot
 * is downloaded.
 */
public class UDFrameSetting implements IFrameSetting {
	private long ddrInitAddrByLibBootrom;

	private UDFrameSetting() {
	}

	public static UDFrameSetting build(UDProperties properties) {
		if (properties == null) {
			return null;
		}
		return new UDFrameSetting();
	}

	public long getDdrInitAddrByLibBootrom() {
		return ddrInitAddrByLibBootrom;
	}

	public void setDdrInitAddrByLibBootrom(long ddrInitAddrByLibBootrom) {
		this.ddrInitAddrByLibBootrom = ddrInitAddrByLibBootrom;
	}
}
