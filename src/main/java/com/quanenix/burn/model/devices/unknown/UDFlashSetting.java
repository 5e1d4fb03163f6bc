/*
 * Turns one chip's UDProperties into fixed lists of flash types for each kind of burner page, then
 * answers which types, labels and name lookups apply to a given IBurner. build runs init once.
 * init reads the NOTNAND, NOTSPI, EEPROM, SSD and UFS flags, fills the cached arrays, and hands
 * the chip name type to FastbootView before initFlash queries FastbootView about the chip branch.
 * getFlashTypes returns copies of those arrays, and getFlashNames and both findFlashType methods
 * build on it.
 */
package com.quanenix.burn.model.devices.unknown;

import com.quanenix.burn.model.FlashType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IAddressBurner;
import com.quanenix.burn.model.devices.IBootBurner;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.IFlashSetting;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.IPartitionBurner;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.util.ArrayList;

public class UDFlashSetting implements IFlashSetting{
    FlashType[] flashTypesForPartitionAndAddressBurner;
    FlashType[] flashTypesForEmmcBurner;
    FlashType[] flashTypesForBootBurner;
    FlashType[] flashTypesForMergeBurner;
    FlashType[] flashTypesForCommonBurner;
    FlashType[] flashTypesForCmdLineBurner;
    /**
     * init returns true on each path shown, so this returns the new, filled instance.
     */
    public static UDFlashSetting build(UDProperties properties){
        UDFlashSetting udFlashSetting = new UDFlashSetting();
        if(udFlashSetting.init(properties) == true){
            return udFlashSetting;
        }else{
            return null;
        }
    }

    private UDFlashSetting() {
    }

    /**
     * One ArrayList serves as scratch space for every page: each block appends, copies with
     * toArray, then clears, so a skipped clear would carry types into the next page's list.
     */
    private boolean init(UDProperties properties){
        String chipNameType = properties.queryForString(UDProperties.PROPERTY_CHIPNAMETYPE);
        // Done first so FastbootView holds this chip's name type when initFlash makes the
        // Series4/Series8 checks.
        FastbootView.setCurrentChipNameType(chipNameType);
        ArrayList<FlashType> flashList = new ArrayList<>();

        //分区、地址烧录页面
        Integer notNandInt = properties.queryForInteger(UDProperties.PROPERTY_FLASH_NOT_NAND);
        // queryForInteger gives null when the key is absent or its value is not a number, so any
        // numeric NOTNAND value, even 0, hides nand, while EEPROM must equal exactly 1. Example:
        // NOTSPI=1, EEPROM=1, NOTNAND absent gives [nand, eeprom] here.
        if(notNandInt == null)
            flashList.add(FlashType.nand);
        //nand或spi
        Integer notSpiInt = properties.queryForInteger(UDProperties.PROPERTY_FLASH_NOT_SPI);
        if(notSpiInt == null)
            flashList.add(FlashType.spi);
        Integer eepromInt = properties.queryForInteger(UDProperties.PROPERTY_FLASH_EEPROM);
        if(eepromInt != null && eepromInt == 1)
            flashList.add(FlashType.eeprom);
        flashTypesForPartitionAndAddressBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForPartitionAndAddressBurner);
        flashList.clear();

        //boot烧录页面
        if(notNandInt == null)  //SPI nand 与 NAND共用同一类型
            flashList.add(FlashType.nand);
        //nand或spi
        if(notSpiInt == null)
            flashList.add(FlashType.spi);
        if(eepromInt != null && eepromInt == 1)
            flashList.add(FlashType.eeprom);
        // ddr appears only on the boot page, after the nand/spi/eeprom choices; the example above
        // gives [nand, eeprom, ddr].
        flashList.add(FlashType.ddr);
        flashTypesForBootBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForBootBurner);
        flashList.clear();

        //emmc页面
        flashList.add(FlashType.emmc);
        //支持ssd
        Integer ssdInt = properties.queryForInteger(UDProperties.PROPERTY_SSD);
        // emmc is always first; ssd and ufs follow only when their flags equal 1, so this list has
        // one to three entries.
        if(ssdInt != null && ssdInt == 1)
            flashList.add(FlashType.ssd);

        //支持ufs
        Integer ufsInt = properties.queryForInteger(UDProperties.PROPERTY_UFS);
        if (ufsInt != null && ufsInt == 1) {
            flashList.add(FlashType.ufs);
        }
        flashTypesForEmmcBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForEmmcBurner);
        flashList.clear();

        //烧录页面可选
        if(notNandInt == null)  //SPI nand 与 NAND共用同一类型
            flashList.add(FlashType.nand);
        //nand或spi
        if(notSpiInt == null)
            flashList.add(FlashType.spi);
        if(eepromInt != null && eepromInt == 1)
            flashList.add(FlashType.eeprom);
        //emmc
        flashList.add(FlashType.emmc);

        //UFS
        if (ufsInt != null && ufsInt == 1) {
            flashList.add(FlashType.ufs);
        }

        //Series4
        initFlash(flashList);
        //SSD
        if(ssdInt != null && ssdInt == 1) {
            flashList.add(FlashType.ssd);
        }

        // Merged order is nand, spi, eeprom, emmc, ufs, then the Series4 entries from initFlash,
        // then ssd last.
        flashTypesForMergeBurner = new FlashType[flashList.size()];
        flashList.toArray(flashTypesForMergeBurner);
        // The same merged list serves command-line and common burners; which of the two fields
        // receives it depends on isCmdLine at this moment, and the other field stays null.
        if (ToolUtils.isCmdLine()) {
            flashTypesForCmdLineBurner = new FlashType[flashList.size()];
            flashList.toArray(flashTypesForCmdLineBurner);
        } else {
            flashTypesForCommonBurner = new FlashType[flashList.size()];
            flashList.toArray(flashTypesForCommonBurner);
        }
        flashList.clear();
        return true;
    }

    /**
     * 添加Flash类型
     * @param flashList Flash类型列表
     */
    private void initFlash(ArrayList<FlashType> flashList) {
        // Adds four entries only on Series4 chips: three emmc variants, named emmcboot when the
        // chip is also Series8, then ufs1; otherwise the list is left untouched.
        if (FastbootView.isChipBranchSeries4()) {
            // Series8显示emmcboot0,emmcboot1,emmcboot2,否则emmc0,emmc1,emmc2
            if (FastbootView.isChipBranchSeries8()) {
                flashList.add(FlashType.emmcboot0);
                flashList.add(FlashType.emmcboot1);
                flashList.add(FlashType.emmcboot2);
            } else {
                flashList.add(FlashType.emmc0);
                flashList.add(FlashType.emmc1);
                flashList.add(FlashType.emmc2);
            }
            flashList.add(FlashType.ufs1);
        }
    }

    /**
     * Command-line mode overrides the burner type; after that the first matching interface wins,
     * so a burner implementing both ICommonBurner and IEmmcBurner gets the common list. An
     * unmatched burner gets an empty array, and clones keep callers from altering the cached
     * arrays.
     */
    @Override
    public FlashType[] getFlashTypes(IBurner burner){
        if(ToolUtils.isCmdLine())
            return flashTypesForCmdLineBurner.clone();
        if( burner instanceof ICommonBurner)
            return flashTypesForCommonBurner.clone();
        if(burner instanceof IEmmcBurner){
            return flashTypesForEmmcBurner.clone();
        }
        if(burner instanceof IMergeBurner){
            return flashTypesForMergeBurner.clone();
        }
        if(burner instanceof IPartitionBurner){
            return  flashTypesForPartitionAndAddressBurner.clone();
        }
        if(burner instanceof IAddressBurner){
            return flashTypesForPartitionAndAddressBurner.clone();
        }
        if(burner instanceof IBootBurner){
            return flashTypesForBootBurner.clone();
        }
        return new FlashType[0];
    }
    /**
     * Labels run parallel to getFlashTypes, index for index: [nand, spi, ddr] becomes ["spi
     * nand/nand", "spi nor", "ddr"].
     */
    @Override
    public String[] getFlashNames(IBurner burner){
        FlashType[] types = getFlashTypes(burner);
        String[] names = new String[types.length];
        for(int i = 0; i < names.length; i++){
            if(types[i] == FlashType.nand){
                names[i] = "spi nand/nand";
            }else{
                if(types[i] ==FlashType.spi){
                    names[i] = "spi nor";
                }else {
                    names[i] = types[i].name();
                }
            }
        }
        return names;
    }

    /**
     * Reverses getFlashNames across every FlashType value, ignoring case, so "SPI NOR" and "spi"
     * both give spi; name must not be null, and an unknown name returns null.
     */
    @Override
    public FlashType findFlashType(String name){
        if(name.equalsIgnoreCase("spi nand/nand")){
            name = FlashType.nand.name();
        }else{
            if(name.equalsIgnoreCase("spi nor")){
                name = FlashType.spi.name();
            }
        }
        //选择type
        for(FlashType type:FlashType.values()){
            if(type.name().equalsIgnoreCase(name))
                return type;
        }
        return null;
    }

    /**
     * Same lookup limited to this burner's list, so ddr asked of a partition burner yields null.
     */
    @Override
    public FlashType findFlashType(IBurner burner, String name){
        if(name.equalsIgnoreCase("spi nand/nand")){
            name = FlashType.nand.name();
        }else{
            if(name.equalsIgnoreCase("spi nor")){
                name = FlashType.spi.name();
            }
        }
        FlashType[] flashTypes = getFlashTypes(burner);
        for(FlashType type:flashTypes){
            if(type.name().equalsIgnoreCase(name))
                return type;
        }
        return null;
    }
}
