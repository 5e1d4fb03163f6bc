/*
 * Runs a board power-on check over the serial port and turns the board's boot log into
 * indicator-light states. check opens the port and has waitPowerOn poll the received text until an
 * "SDK Version:" marker appears or the board timeout passes. It then takes one snapshot of the log
 * into the shared content buffer and passes that same snapshot to the bootrom, fastboot/flash, DDR
 * register and DDR training checks. Each check writes Light_E keys into the inherited
 * lightCurrentStateMap and calls updateLightState, and later checks can overwrite keys set
 * earlier, so their order decides the final lights. At the end the event is marked successful and
 * carries the collected log as its message.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * @className: BoardBurnerWorker
 * @description: 坏块检测
 */
public class BoardBurnerWorker extends AddressBurnerWorker {
    /**
     * Static, so one buffer is shared by every instance of this worker; check passes it to
     * deleteContent before collecting new output, and the DDR checks read it again once it holds
     * the snapshot.
     */
    private static StringBuilder content = new StringBuilder();

    public BoardBurnerWorker(ICheckerBoard checker) {
        super(checker);
    }

    /**
     * @param uimonitor
     * @return boolean
     * @methodName: waitPowerOn
     * @description: 等待板子上电启动
     */
    private boolean waitPowerOn(IProgressMonitor uimonitor) {
        debugPrintln("InitBoard Start");
        // Polls getCurReceived with no pause between reads. It returns true on the first read
        // containing "SDK Version:" and false at once on cancel. After TIMEOUT_SEND_FRAME_BOARD
        // milliseconds it reports the init-wait error and returns false.
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < TIMEOUT_SEND_FRAME_BOARD) {
            if (uimonitor.isCanceled()) return false;
            if (checkSdkVersion(getCurReceived())) {
                return true;
            }
        }
        returnError(Messages.BoardCheckComposite_CheckBorad_WaitInit_ERROR);
        return false;
    }

    /**
     * Returns true whenever it ends without an exception, even if the board never powered on or
     * the wait was cancelled; those outcomes show only in the light map. Progress adds 20+20+20+30
     * = 90 of the 100 units begun, and done() in finally closes the task either way.
     */
    public boolean check(IProgressMonitor uimonitor) throws ReceiveTimeOutException, IOException {

        try {
            // Set to failed first, so an exception partway through leaves the event marked failed.
            this.monitor.getEvent().setSuccess(false);
            setProgressMonitor(uimonitor);
            uimonitor.beginTask("Check Bad Blocks", 100);
            deleteContent(content);

            uimonitor.setTaskName("Init Board");
            //------------重置灯状态------------
            if (UnknownDevice.isOpenLightDebug()) initLightState();
            //----------等待板子上电-----------
            ((AbstractBurner) burner).openSerailPort(null, this, burner.getBurnContext().getLocalConfig().getComPort());
            final boolean initBoard = waitPowerOn(uimonitor);
            // A false result, from timeout or from cancel alike, marks SERIAL and CPU abnormal; on
            // success only SERIAL is set and CPU keeps its previous state.
            if (!initBoard) {
                lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());
                lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.abnormal.ordinal());
            } else {
                lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.normal.ordinal());
            }
            updateLightState();
            uimonitor.internalWorked(20);

            //--------------Read Bootrom-------------
            uimonitor.setTaskName("Waiting for fastboot boot.");
            //先记录提示信息
            content.append(getCurReceived());

            // The snapshot is taken once, and every check below parses this same string, so output
            // that arrives later is not seen by them.
            final String recieved = content.toString();
            // The power-on result doubles as the flag that picks the Ack or NACK bootrom reader.
            boolean hasSdkVersion = initBoard; //绑定bootrom信息

            uimonitor.setTaskName("Check Bootrom Startup.");
            uimonitor.internalWorked(20);
            checkBootromInfo(recieved, hasSdkVersion);


            //--------------Read Fastboot-------------

            uimonitor.setTaskName("Check Fastboot and DDR Startup.");
            uimonitor.internalWorked(20);
            checkFastbootAndDdrInfo(recieved);
            uimonitor.internalWorked(30);

            // After the checks, serialReceived is handed to onAdataAvailable and then appended, so
            // the event message holds the snapshot followed by that text.
            onAdataAvailable(serialReceived);

            content.append(serialReceived);

            this.monitor.getEvent().setSuccess(true);
            this.monitor.getEvent().setMessage(content.toString());
        } finally {
            uimonitor.done();
        }
        return true;
    }

    /**
     * @param recieved
     * @param hasSdkVersion
     * @return void
     * @methodName: checkBootromInfo
     * @description: 检测固件
     */
    private void checkBootromInfo(String recieved, boolean hasSdkVersion) {
        // Ack path when the SDK version marker was seen during the power-on wait, NACK path
        // otherwise.
        if (hasSdkVersion) {
            readBootromInfoAck(recieved);
        } else {
            readBootromInfoNACK(recieved);
        }

    }


    /**
     * @param recieved
     * @return boolean
     * @methodName: checkSdkVersion
     * @description: 校验 SDK Version:
     */
    private boolean checkSdkVersion(String recieved) {
        // Null, empty or whitespace-only text counts as not found, so the wait loop keeps polling.
        if (null == recieved || 0 == recieved.trim().length()) return false;
        final String KEY_SDKVERSION = "SDK Version:";

        int indexOf = recieved.indexOf(KEY_SDKVERSION);
        if (-1 == indexOf) return false;

        return true;
    }


    /**
     * @param recieved
     * @return void
     * @methodName: checkFastbootAndDdrInfo
     * @description: 是否进入fastboot及ddr初始化情况
     */
    private void checkFastbootAndDdrInfo(String recieved) {
        //判断是否进入fastboot
        if (recieved.length() > 0) {

            // An empty log skips every rule here, including updateLightState. "System startup"
            // marks both BOOTROM and FASTBOOT_START normal; without it only FASTBOOT_START turns
            // abnormal and BOOTROM is left as it was.
            if (recieved.toString().contains("System startup")) { //进入fastboot
                lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());
                lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.normal.ordinal());
            } else {
                lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.abnormal.ordinal());
            }

            // This abnormal mark can be overwritten below, because the NAND and eMMC branches set
            // FLASH_AND_IMAGE_MATCH again whenever their markers appear.
            if (recieved.toString().contains("*** Not upport current start mode")) { //镜像类型不匹配
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
            }

            // The boot medium parsed from the log decides the image-match light below; when it is
            // null, every branch that tests it falls through to normal.
            fastbootFromFlash = getBootFrom(recieved);


            // content and recieved hold the same text at this point, since nothing is appended in
            // between. checkRegVersion must run first, because checkDdrTrainingInfo keeps any
            // abnormal DDR_TRAINING it finds already set.
            checkRegVersion(content.toString());
            checkDdrTrainingInfo(content.toString());

            // Check nand flash controller
            if (recieved.toString().contains("No NAND device found!!!")) { //nand类型错误
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
                if (null != fastbootFromFlash && fastbootFromFlash.equalsIgnoreCase("nand")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.normal.ordinal());
                }
            } else if (recieved.toString().contains("NAND Check Flash Memory Controller") //正常 NAND
                    || recieved.toString().contains("Check nand flash controller")) { //正常 NAND
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.normal.ordinal());
                if (null != fastbootFromFlash && fastbootFromFlash.equalsIgnoreCase("emmc")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.normal.ordinal());
                }
            } else if (recieved.toString().contains("start download process.")) { //nand fail

                // Reached only when neither NAND marker above is present; the match light is left
                // unchanged.
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());

            }

            // No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.
            if (recieved.toString().contains("No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.")) { //emmc pin检测错误
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
                if (null != fastbootFromFlash && fastbootFromFlash.equalsIgnoreCase("emmc")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.normal.ordinal());
                }
            } else if (recieved.toString().contains("MMC/SD Card:")) {//emmc 启动成功
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.normal.ordinal());
                if (null != fastbootFromFlash && fastbootFromFlash.equalsIgnoreCase("nand")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.normal.ordinal());
                }
            } else if (recieved.toString().contains("start download process.")) {//emmc 出错
                // The same download marker can set both FLASH_NAND and FLASH_EMMC to warn when
                // neither family's own markers appear.
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
            }
            updateLightState();
        }

    }

    /**
     * @param recieved
     * @return void
     * @methodName: checkRegVersion
     * @description: DDR 初始化情况
     */
    private void checkRegVersion(String recieved) {
        // Both DDR lights follow the single "Reg Name:" marker. Unlike the flash checks,
        // updateLightState runs even for empty input.
        if (recieved.length() > 0) {
            if (recieved.toString().contains("Reg Name:")) { //正常
                lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.normal.ordinal());

                lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
            } else {
                lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.abnormal.ordinal());

                lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

            }
        }
        updateLightState();
    }


    /**
     * 从字符串中截取 "Boot Media: " 之后到行尾的启动介质名称
     *
     * @param recieved
     * @return 启动介质，未找到时返回 null
     */
    protected static String getBootFrom(String recieved) {
        // Only the first occurrence is used. For example, "Boot Media: eMMC \r\nNext" gives
        // "eMMC". A line ending in only "\n", or the key at the very end of the text, gives null.
        String KEY = "Boot Media: ";

        int startIndex = recieved.indexOf(KEY);
        if (-1 == startIndex) return null;
        startIndex += KEY.length();

        final String endTag = "\r\n"; //结尾标识
        int endIndex = recieved.indexOf(endTag, startIndex);
        if (-1 == endIndex) return null;

        String strCapacity = recieved.substring(startIndex, endIndex);
        return strCapacity.trim();
    }

    /**
     * DDR training info
     * 包含：如果stp版本是CFG_SUPPORT_BURN_BY_LIBBOOTROM，按照新的指示灯规则来判断DDR Training指示灯
     *
     * @param recieved
     */
    private void checkDdrTrainingInfo(String recieved) {
        // The "(OK)" test compares the whole log ignoring case, so the keyword scan is skipped
        // only when the entire text is "(OK)". Keywords match as substrings anywhere in the log,
        // so "SWL" inside any other word also marks DDR_TRAINING abnormal.
        if (recieved.length() > 0) {
            // 如果DDR training log不是OK，则按错误关键字判断
            if (!recieved.equalsIgnoreCase("(OK)")) {
                // The device setting picks the libbootrom error keywords or the other set; "DDRE"
                // is the only keyword in both.
                if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                    if (recieved.toString().contains("WL Err")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("HWG Err")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("Gate Err")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("DDRT Err")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("HWRD Err")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("MPR Err")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("Dataeye Err")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("DDRE")) {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                } else {
                    if (recieved.toString().contains("SWL")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("SGA")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("HGA")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("HRD")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("SRD")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("SWD")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("DDR training failed")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                    if (recieved.toString().contains("DDRE")) { //训练失败
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }

                    // Both substrings must appear, but anywhere in the log, not necessarily on the
                    // same line.
                    if (recieved.toString().contains("DDRTR") && recieved.toString().contains("Err")) //训练失败
                    {
                        lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
                    }
                }

                // Any state other than abnormal becomes normal here. An abnormal state set earlier
                // by checkRegVersion stays, so with no "Reg Name:" in the log DDR_TRAINING remains
                // abnormal even when no training error keyword matched.
                if (lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()) != Light_State_E.abnormal.ordinal()) {
                    lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
                }
            }
        }
        updateLightState();
    }


}
