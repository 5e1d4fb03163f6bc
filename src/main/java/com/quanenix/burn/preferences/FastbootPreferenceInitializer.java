/*
 * Seeds the fastboot preference store with default values for console, network, TFTP, eMMC, I2C,
 * serial, colour, fill and erase settings. A few defaults depend on the environment: the TFTP
 * split size depends on the product line, the eMMC write speed on the chip's board type, and the
 * serial port on the operating system. The preference pages read and edit these same keys.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.ToolUtils;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;

public class FastbootPreferenceInitializer extends AbstractPreferenceInitializer implements PreferenceConstants
{

	@Override
	public void initializeDefaultPreferences()
	{
		// This is the same store that the preference pages set on themselves, so these values
		// become the reset targets for their editors.
		IPreferenceStore store = FastbootPreferences.getPreferenceStore();

		//"console"
		store.setDefault("vendor.burn.console.out.debug", Boolean.FALSE);
		store.setDefault("vendor.burn.update.bootrags", Boolean.FALSE);
		//network check
		store.setDefault("vendor.burn.check.network", Boolean.TRUE);
		store.setDefault("vendor.burn.dialogs.on",Boolean.TRUE);
		// usb split size
		store.setDefault("vendor.burn.usb.split.fileSize", 32);
		// client network config
		store.setDefault("vendor.burn.config.client.mac", IPUtils.generatorMAC());
		store.setDefault("vendor.burn.config.client.gateway", "x.x.x.x");
		store.setDefault("vendor.burn.config.client.ip", "x.x.x.x");
		store.setDefault("vendor.burn.config.client.netmask", "x.x.x.x");
		store.setDefault("vendor.burn.dialogs.on", Boolean.TRUE);
		// tftp page
		store.setDefault("vendor.burn.tftp.losingpackage.count", 15);
		store.setDefault("vendor.burn.tftp.windowSize.blockCount", 3);
		store.setDefault("vendor.burn.tftp.losingpackage.enable", Boolean.TRUE);
		store.setDefault("vendor.burn.tftp.timeout.noresponse", 10);
		int default_split_size = 32;
		ProductLine.PRODUCTLINE productType = ToolUtils.getProductLine();
		// A null product line, CAM or STB leaves the size at 32. Any other product line raises it
		// to 128.
		if(productType != null && productType != ProductLine.PRODUCTLINE.CAM && productType != ProductLine.PRODUCTLINE.STB)
		{
		    default_split_size = 128;
		}
		// camera, stb and unknown product lines keep 32M
		store.setDefault("vendor.burn.tftp.split.fileSize", default_split_size);
		store.setDefault("vendor.burn.tftp.retry.count", 5);
		store.setDefault("vendor.burn.tftp.speed", 1024);
		store.setDefault("vendor.burn.tftp.port", 69);

        /* TV boards use a lower eMMC write speed */
        String chinName = ToolUtils.getChipName();
        UnknownDevice properties = new UnknownDevice(chinName);
        // The comparison ignores case, so "tv" also selects 1024. A missing TYPE yields null and
        // gives 3072.
        String boardType = properties.queryForString("TYPE");
        if((boardType!=null)&&(boardType.equalsIgnoreCase("TV"))){
            store.setDefault("vendor.burn.commands.speed.emmc_write", 1024);
        }else{
            store.setDefault("vendor.burn.commands.speed.emmc_write", 3072);
        }
		
        store.setDefault("vendor.burn.commands.serial_command_timeout", 40);
		
        /* I2C default config */
		store.setDefault("vendor.burn.i2c.baudrate", "900K");
		store.setDefault("vendor.burn.i2c.deviceAddress", 56);
		store.setDefault("vendor.burn.i2c.delay", 50);
		store.setDefault("vendor.burn.i2c.timeout", 60000);
		// The default is the first value of the first row in the JTAG small-board model list.
		store.setDefault("vendor.burn.jtag.small.borad.model", JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0]);
        store.setDefault("vendor.burn.i2c.retry.count", 30);
		
		String os = Platform.getOS();
		// Only win32 and linux get a default serial port. On any other OS this key has no default
		// set here.
		if ("win32".equals(os))
		{
			store.setDefault("vendor.burn.config.serial", "COM1");
		}
		else if("linux".equals(os))
		{
			store.setDefault("vendor.burn.config.serial", "/dev/ttyS0");
		}

		// PreferenceConverter stores each RGB constant from PreferenceConstants as a string under
		// its key. These keys back the colour editors on the fastboot page.
		PreferenceConverter.setDefault(store, "vendor.burn.console.out.rgb.default", RGB_DEFAULT);
		PreferenceConverter.setDefault(store, "vendor.burn.console.out.rgb.info", RGB_INFO);
		PreferenceConverter.setDefault(store, "vendor.burn.console.out.rgb.received", RGB_RECEIVED);
		PreferenceConverter.setDefault(store, "vendor.burn.console.out.rgb.warning", RGB_WARNING);
		
		//support nand fill mode
		store.setDefault("vendor.burn.config.imageFill.nand.pinSaveMode", true);
		store.setDefault("vendor.burn.tftp.crc.check", true);
		store.setDefault("vendor.burn.tftp.windowSize.open", true);
		//set defaultValue for FILL ONE BLOCK
		store.setDefault("vendor.burn.config.imageFill", "0x00");
		// "Auto" is the value of the first ethact radio choice.
		store.setDefault("vendor.burn.config.ethact", "Auto");
		//set default value for erase params
	    store.setDefault("vendor.burn.config.emmcErase", Boolean.FALSE);
	    store.setDefault("vendor.burn.config.emmcErase.beforeBurn", Boolean.FALSE);
	}
}
