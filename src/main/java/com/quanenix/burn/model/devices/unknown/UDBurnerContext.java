/*
 * Builds the ordered list of burners for a device described by a UDProperties set. The static
 * build creates an instance and runs init. init starts with a partition burner, then either stops
 * early for chip ids 512–768 or adds the common-partition or per-board burners, and finally
 * appends optional burners driven by property flags. Boards typed CAM get burners whose workers
 * are the CAM subclasses, which wait for the PHY and start USB before network setup. The finished
 * array and the device setting are read back through getBurners and getDeviceSetting.
 */
package com.quanenix.burn.model.devices.unknown;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IBurnerContext;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.devices.burners.BadCheckBurner;
import com.quanenix.burn.model.devices.burners.BoardCheckBurner;
import com.quanenix.burn.model.devices.burners.CheckSumBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.DdrBurner;
import com.quanenix.burn.model.devices.burners.DdrCheckBurner;
import com.quanenix.burn.model.devices.burners.EmmcBurner;
import com.quanenix.burn.model.devices.burners.FastbootBurner;
import com.quanenix.burn.model.devices.burners.MergeBurner;
import com.quanenix.burn.model.devices.burners.OneImageBurner;
import com.quanenix.burn.model.devices.burners.PartitionBurner;
import com.quanenix.burn.model.devices.burners.Uploader;
import com.quanenix.burn.model.devices.burners.cam.CAMAddressBurnerWorker;
import com.quanenix.burn.model.devices.burners.cam.CAMEmmcBurnerWorker;
import com.quanenix.burn.model.devices.burners.cam.CAMFastbootBurnerWorker;
import com.quanenix.burn.model.devices.burners.cam.CAMPartitionBurnerWorker;
import com.quanenix.burn.serial.workers.EmmcPartitionBurnerWorker;
import com.quanenix.burn.serial.workers.FastbootBurnerWorker;
import com.quanenix.burn.serial.workers.PartitionBurnerWorker;
import com.quanenix.burn.utilitily.StringUtils;

import java.util.ArrayList;

public class UDBurnerContext implements IBurnerContext {
    /**
     * Filled once by init. getBurners returns a copy of the array, so changes to the returned
     * array do not reach this one.
     */
    IBurner[] burners;
    IDeviceSetting deviceSetting;

    /**
     * Private so that instances come from build, which runs init before returning one.
     */
    private UDBurnerContext() {
    }

    /**
     * Returns null instead of an instance when init fails, which happens only when properties is
     * null, so callers must check for null.
     */
    public static UDBurnerContext build(UDProperties properties, IDeviceSetting deviceSetting) {
        UDBurnerContext burnerContext = new UDBurnerContext();
        if (burnerContext.init(properties, deviceSetting)) {
            return burnerContext;
        } else {
            return null;
        }
    }

    private boolean init(UDProperties properties, IDeviceSetting deviceSetting) {
        this.deviceSetting = deviceSetting;
        if (properties == null) {
            return false;
        }
        ArrayList<IBurner> burnerList = new ArrayList<IBurner>();

        // Read up front but used only after the chip-id check, so a chip in the one-image range
        // ignores it.
        Integer commonPartition = properties.queryForInteger("CommonPartition");
        burnerList.add(new PartitionBurner(deviceSetting.getBurnContext()));

        // If str2Num yields, for example, 600, the id falls inside 512–768. That chip gets the
        // partition, one-image and uploader burners and skips every flag-driven burner below.
        String chipType = properties.queryForString("ChipType");
        int chipId = StringUtils.str2Num(chipType);
        // chips in this id range only use one-image burning and uploading
        if (chipId <= 768 && chipId >= 512) {
            burnerList.add(new OneImageBurner(deviceSetting.getBurnContext()));
            burnerList.add(new Uploader(deviceSetting.getBurnContext()));
            // The list is copied into a fixed array here because this branch returns before the
            // shared copy at the end.
            burners = new IBurner[burnerList.size()];
            burnerList.toArray(burners);
            return true;
        }

        // 若存在CommonPartition，需create CommonBurner
        if (commonPartition != null && commonPartition.intValue() == 1) {
            burnerList.add(new CommonBurner(deviceSetting.getBurnContext()));
            // add basic burner
            burnerList.add(new AddressBurner(deviceSetting.getBurnContext()));
            burnerList.add(new FastbootBurner(deviceSetting.getBurnContext()));
            Integer emmc = properties.queryForInteger("EMMC");
            // The cast requires the device setting to be an UnknownDevice; any other type throws
            // ClassCastException.
            if (emmc != null && emmc.intValue() > 0) {
                ((UnknownDevice) deviceSetting).setEmmcType(emmc);
            }
        } else {
            initNotCommonPart(properties, deviceSetting, burnerList);
        }

        // Flag-driven burners are appended after the basic ones in both branches, so they follow
        // them in the array order.
        initBurner(properties, deviceSetting, burnerList);
        burners = new IBurner[burnerList.size()];
        burnerList.toArray(burners);
        return true;
    }

    /**
     * Adds the basic burners for boards without a common partition. A TYPE of CAM, matched
     * ignoring case, swaps in anonymous subclasses whose getBurnerWorker returns CAM workers. Any
     * other TYPE, or none, uses the stock burners.
     */
    private void initNotCommonPart(UDProperties properties, IDeviceSetting deviceSetting, ArrayList<IBurner> burnerList) {
        String boardType = properties.queryForString("TYPE");
        if (null != boardType && boardType.equalsIgnoreCase("CAM")) {
            // add basic burner
            burnerList.add(new PartitionBurner(deviceSetting.getBurnContext()) {
                @Override
                protected PartitionBurnerWorker getBurnerWorker() {
                    return new CAMPartitionBurnerWorker(this);
                }
            });
            burnerList.add(new AddressBurner(deviceSetting.getBurnContext()) {
                @Override
                protected CAMAddressBurnerWorker getBurnerWorker() {
                    // The CAM address worker is cached in the inherited worker field and replaced
                    // only when that field holds something else, so repeated calls reuse one
                    // worker. The partition, fastboot and eMMC overrides build a new worker on
                    // each call.
                    if (!(worker instanceof CAMAddressBurnerWorker)) {
                        worker = new CAMAddressBurnerWorker(this);
                    }
                    return ((CAMAddressBurnerWorker) worker);
                }
            });
            burnerList.add(new FastbootBurner(deviceSetting.getBurnContext()) {
                @Override
                protected FastbootBurnerWorker getBurnerWorker() {
                    return new CAMFastbootBurnerWorker(getFrameSetting(), this);
                }
            });
            Integer emmc = properties.queryForInteger("EMMC");
            // An EMMC value above zero both adds an eMMC burner and records that value as the eMMC
            // type. Zero, a negative value or a missing value skips both.
            if (emmc != null && emmc.intValue() > 0) {
                burnerList.add(new EmmcBurner(deviceSetting.getBurnContext()) {
                    @Override
                    public EmmcPartitionBurnerWorker getBurnerWorker() {
                        return new CAMEmmcBurnerWorker(this);
                    }
                });
                ((UnknownDevice) deviceSetting).setEmmcType(emmc);
            }
        } else {
            // add basic burner
            burnerList.add(new PartitionBurner(deviceSetting.getBurnContext()));
            burnerList.add(new AddressBurner(deviceSetting.getBurnContext()));
            burnerList.add(new FastbootBurner(deviceSetting.getBurnContext()));
            Integer emmc = properties.queryForInteger("EMMC");
            if (emmc != null && emmc.intValue() > 0) {
                burnerList.add(new EmmcBurner(deviceSetting.getBurnContext()));
                ((UnknownDevice) deviceSetting).setEmmcType(emmc);
            }
        }
    }

    /**
     * Appends optional burners in a fixed order: bad check, merge, checksum, DDR, board check, and
     * always a DDR check burner last. Flags other than NOTSPI must equal exactly 1; a BADCHECK of
     * 2, for example, adds nothing.
     */
    private void initBurner(UDProperties properties, IDeviceSetting deviceSetting, ArrayList<IBurner> burnerList) {
        // 若存在BADCHECK，需create BadCheckBurner
        Integer badcheck = properties.queryForInteger("BADCHECK");
        if (badcheck != null && badcheck.intValue() == 1) {
            burnerList.add(new BadCheckBurner(deviceSetting.getBurnContext()));
        }

        // 若不存在NOTSPI，需create MergeBurner
        Integer notSpi = properties.queryForInteger("NOTSPI");
        // NOTSPI works the other way round: any value, even 0, suppresses the merge burner, and
        // only its absence adds one.
        if (notSpi == null) {
            burnerList.add(new MergeBurner(deviceSetting.getBurnContext()));
        }

        // 若存在CHECKSUM，需create CheckSumBurner
        Integer checkSum = properties.queryForInteger("CHECKSUM");
        if (checkSum != null && checkSum.intValue() == 1) {
            burnerList.add(new CheckSumBurner(deviceSetting.getBurnContext()));
        }

        // 若存在DDRBURN，需create DdrBurner
        Integer ddrBurn = properties.queryForInteger("DDRBURN");
        if (ddrBurn != null && ddrBurn.intValue() == 1) {
            burnerList.add(new DdrBurner(deviceSetting.getBurnContext()));
        }

        // 若存在LIGHTDEBUG，需create BoardCheckBurner
        Integer lightDebug = properties.queryForInteger("LIGHTDEBUG");
        if (lightDebug != null && lightDebug.intValue() == 1) {
            burnerList.add(new BoardCheckBurner(deviceSetting.getBurnContext()));
        }

        // 对不同的烧录对象，都需create DdrCheckBurner
        burnerList.add(new DdrCheckBurner(deviceSetting.getBurnContext()));
    }

    @Override
    public IBurner[] getBurners() {
        return burners.clone();
    }

    @Override
    public IDeviceSetting getDeviceSetting() {
        return deviceSetting;
    }
}
