/*
 * Base class for burners that send images to a board over the transfer way held in the
 * BurnContext. Subclasses supply a worker through getBurnerWorker. The base class opens serial or
 * socket links through that worker, sets up the TFTP service, and checks serial, network and board
 * settings through checkBeforeBurn before a burn. Afterwards closeByTrans releases the channel
 * that matches the transfer way. Many branches split on ToolUtils.isCmdLine(): GUI mode reads
 * FastbootPreferences and shows SWT dialogs, while command-line mode reads PreferenceConfig or
 * BurnConfig and writes to Log.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.AbstractBurnerWorker;
import com.quanenix.burn.serial.workers.CallLibBootromWorker;
import com.quanenix.burn.serial.workers.CallLibJTAGWorker;
import com.quanenix.burn.serial.workers.CallLibUSBWorker;
import com.quanenix.burn.serial.workers.CommonBurnerWorker;
import com.quanenix.burn.serial.workers.SerialPort;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.quanenix.tftp.tool.TFTPService;

public abstract class AbstractBurner {
  /**
   * Protected and not final, so a subclass can replace the text; handleSerialPortInUse sends this
   * same text to the monitor, the dialog and the log.
   */
  protected String msg_serialPort_cannot_be_connected = "Can not connect to the Serial Port! It may be in use.";
  private BurnContext burnContext;
  /**
   * Written by openSerailPort, which resets it to null at the start of every call, so after a
   * failed open it holds null rather than an earlier port.
   */
  private SerialPort serialPort;
  protected String programmerFile;

  public AbstractBurner(BurnContext burnContext) {
    super();
    this.burnContext = burnContext;
  }

  public String getProgrammerFile() {
    return programmerFile;
  }

  public void setProgrammerFile(String file) {
    this.programmerFile = file;
  }

  public BurnContext getBurnContext() {
    return burnContext;
  }

  /**
   * Chains through getDeviceSetting with no null checks, so it needs a device setting to be
   * present in the context.
   */
  protected IFrameSetting getFrameSetting() {
    return getBurnContext().getDeviceSetting().getFrameSetting();
  }


  /**
   * The dialog is opened directly rather than through syncExec as handleSerialPortInUse does, so
   * in GUI mode this relies on being called from the SWT UI thread.
   */
  protected void handleTftpStartFailed() {
    if (!ToolUtils.isCmdLine()) {
      MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title,
          Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
    } else {
      Log.errorln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
    }

  }

  /**
   * The cast needs the context's device setting to be an UnknownDevice, or a ClassCastException is
   * thrown. The window, retry and ignore-ack settings are pushed only when that device supports
   * TFTP windowing. GUI mode reads them from preference keys, and command-line mode reads them
   * from PreferenceConfig, where the ignore-ack flag comes from the lost-enable setting.
   */
  protected void getTftpPreferenceValue() {
    UnknownDevice unknownDevice = (UnknownDevice) burnContext.getDeviceSetting();
    boolean isSupportTFTPWin = unknownDevice.isSupportTFTPWin();
    if (isSupportTFTPWin) {
      if (!ToolUtils.isCmdLine()) {
        TFTPService.setWinSizeOpen(FastbootPreferences.isOpenTftpWindowSize());
        TFTPService.setWinSizeBlockCount(FastbootPreferences.getInt("vendor.burn.tftp.windowSize.blockCount"));
        TFTPService.setSettingRetransmit(FastbootPreferences.getInt("vendor.burn.tftp.retry.count"));
        TFTPService.setSettingIgnoreBlockAck(FastbootPreferences.isTftpIgnoreBlockAck());

      } else {
        TFTPService.setWinSizeOpen(PreferenceConfig.isTftpWinSizeOpen());
        TFTPService.setWinSizeBlockCount(PreferenceConfig.getTftpWinSizeBlockCount());
        TFTPService.setSettingRetransmit(PreferenceConfig.getTftpRetryCount());
        TFTPService.setSettingIgnoreBlockAck(PreferenceConfig.isTftpLostEnable());
      }
    } else {
      // Only the block count is reset, to a window of one block; the open, retransmit and
      // ignore-ack settings keep whatever values TFTPService already had.
      TFTPService.setWinSizeBlockCount(1);
    }
  }


  /**
   * The monitor is not used. Host and port are read from the serialServerIp and serialServerPort
   * properties and passed as strings to the worker, which builds the connection.
   */
  public Socket createSocket(IFastbootProgressMonitor monitor, AbstractBurnerWorker worker) {
    String serialServerIp = PropertiesUtility.queryForString("serialServerIp");
    String serialPortName = PropertiesUtility.queryForString("serialServerPort");
    return worker.createSocketConnection(serialServerIp, serialPortName);
  }

  /**
   * Returns null when no port is obtained; an IOException or TooManyListenersException is caught
   * and its message is copied to the monitor event. finish is called whenever no port results,
   * whether createConnection threw or returned null. After a successful open the monitor is left
   * begun, for the caller to finish.
   */
  public SerialPort openSerailPort(IFastbootProgressMonitor monitor, AbstractBurnerWorker worker, String serialPortName) {
    serialPort = null;
    boolean success = false;
    try {
      serialPort = worker.createConnection(serialPortName);
      if (monitor != null) {
        monitor.begin();
      }

      if (serialPort != null) {
        success = true;
      }
    } catch (IOException e) {
      if (monitor != null) {
        monitor.getEvent().setMessage(e.getMessage());
      }
    } catch (TooManyListenersException e) {
      if (monitor != null) {
        monitor.getEvent().setMessage(e.getMessage());
      }
    } finally {
      if (!success) {
        if (monitor != null) {
          monitor.finish();
        }
      }
    }

    return serialPort;
  }

  /**
   * Supplies the worker that closeByTrans uses; a null result makes closeByTrans do nothing.
   */
  protected abstract AbstractBurnerWorker getBurnerWorker();


  /**
   * Only the Serial, Net, NetNonNude, Uart2Compress and UsbAndSerial transfer ways need a COM
   * port. Every other way passes even when the port is null or empty.
   */
  protected IStatus validSerialPort() {
    LocalConfig localConfig = burnContext.getLocalConfig();
    String comPort = localConfig.getComPort();
    TransferWay transferWay = getBurnContext().getTransferWay();
    boolean needCheckSerial = transferWay == TransferWay.Serial || transferWay == TransferWay.Net
        || transferWay == TransferWay.NetNonNude || transferWay == TransferWay.Uart2Compress
        || transferWay == TransferWay.UsbAndSerial;
    if (needCheckSerial && (comPort == null || comPort.isEmpty())) {
      return error(Messages.AbstractBurner_msg_serialPort_is_null);
    }
    return Status.OK_STATUS;
  }

  protected IStatus validLocalConfig() {
    IStatus validSerialPort = validSerialPort();
    if (!isOK(validSerialPort)) {
      return validSerialPort;
    }

    return Status.OK_STATUS;
  }

  /**
   * Clears the event type and marks it as failed before the warning. The GUI dialog goes through
   * syncExec, so a worker thread can call this method and is blocked until the dialog is
   * dismissed.
   */
  protected void handleSerialPortInUse(IFastbootProgressMonitor monitor) {
    if (monitor != null) {
      monitor.getEvent().setType(null);
      monitor.getEvent().setSuccess(false);
      monitor.warnln(msg_serialPort_cannot_be_connected);
    }

    if (!ToolUtils.isCmdLine()) {
      Display.getDefault().syncExec(new Runnable() {

        @Override
        public void run() {
          MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.FASTBOOT_WARNING_Title,
              msg_serialPort_cannot_be_connected);
        }
      });
    } else {
      Log.errorln(msg_serialPort_cannot_be_connected);
    }
  }

  /**
   * Marks the job as user-initiated so its progress is shown.
   */
  protected void showProgressDialog(Job job) {
    if (job == null) {
      return;
    }
    job.setUser(true);

  }

  /**
   * JTAGAndNet skips the local serial check. For the four network ways, the checks run in this
   * order: server IP, then board config, then same net, and the first failure is returned.
   * validSameNet relies on validBoardConfig having already rejected an empty board IP and a blank
   * gateway. The method returns null when every check passes or when no network check applies.
   */
  protected IStatus validNetConfig() {
    TransferWay transferWay = getBurnContext().getTransferWay();
    if (transferWay != TransferWay.JTAGAndNet) {
      IStatus local = validLocalConfig();
      if (!isOK(local)) {
        return local;
      }
    }


    if (transferWay == TransferWay.Net || transferWay == TransferWay.UsbTransNet
        || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.NetNonNude) {
      IStatus check = null;
      boolean isRemoteTftpServer = false;
      // Only command-line mode can mark the TFTP server as remote; in GUI mode the flag stays
      // false, so the server IP check always runs.
      if (ToolUtils.isCmdLine()) {
        isRemoteTftpServer = BurnConfig.getLocalConfig().isRemoteTftpServer();
      }
      if (!isRemoteTftpServer) {
        check = checkServieIP();
      }
      // When the server IP check was skipped, check is still null here, and isOK treats that as a
      // pass.
      if (!isOK(check)) {
        return check;
      }

      check = validBoardConfig();

      if (!isOK(check)) {
        return check;
      }

      check = validSameNet();
      if (!isOK(check)) {
        return check;
      }
    }

    return null;
  }


  /**
   * Succeeds only if the configured server IP equals, ignoring case, one of the addresses from
   * IPUtils.getServerIps. A null configured IP or an empty array gives the error.
   */
  protected IStatus checkServieIP() {
    String[] serverIps = IPUtils.getServerIps();
    String currentServerIp = burnContext.getLocalConfig().getServerIp();
    boolean flag = false;
    for (int i = 0; i < serverIps.length; i++) {
      if (serverIps[i].equalsIgnoreCase(currentServerIp)) {
        flag = true;
        break;
      }
    }

    if (!flag) {
      return error(Messages.PartitionBurner_msg_check_serviceIp);
    }
    return Status.OK_STATUS;
  }

  /**
   * Rejects a gateway equal to the board IP and a board IP equal to the server IP. Both of those
   * checks run unconditionally. The subnet checks on gateway and server IP against the board IP
   * and mask run only when the GUI preference or command-line config enables them.
   */
  private IStatus validSameNet() {
    BoardConfig boardConfig = burnContext.getBoardConfig();
    String gateway = boardConfig.getGateway();
    String ip = boardConfig.getIp();
    String subnetMask = boardConfig.getSubnetMask();

    LocalConfig localConfig = burnContext.getLocalConfig();
    String serverIp = localConfig.getServerIp();

    if (gateway.equals(ip)) {
      return error(Messages.AbstractBurner_msg_gateway_and_ip_are_same);
    }

    if (ip.equals(serverIp)) {
      return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_same);
    }
    boolean needCheckSameNetWork = false;
    if (!ToolUtils.isCmdLine()) {
      needCheckSameNetWork = FastbootPreferences.isCheckSameNetWork();
    } else {
      needCheckSameNetWork = PreferenceConfig.isCheckNetWork();
    }
    if (needCheckSameNetWork) {
      if (!IPUtils.isOnTheSameNetIP(gateway, ip, subnetMask)) {
        return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_same);
      }

      if (!IPUtils.isOnTheSameNetIP(serverIp, ip, subnetMask)) {
        return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_not_on_the_same_net);
      }

    }


    return null;
  }

  /**
   * Checks run in order and stop at the first failure: server IP present, MAC present, MAC
   * accepted by IPUtils.isValidMac, colon layout, then board IP, subnet mask and gateway present.
   */
  protected IStatus validBoardConfig() {
    LocalConfig localConfig = burnContext.getLocalConfig();
    String serverIp = localConfig.getServerIp();
    if (serverIp == null || serverIp.isEmpty()) {
      return error(Messages.AbstractBurner_msg_serverIP_is_null);
    }

    BoardConfig boardConfig = burnContext.getBoardConfig();
    String mac = boardConfig.getMac();
    if (mac == null || mac.isEmpty()) {
      return error(Messages.AbstractBurner_msg_macAddress_is_null);
    }

    boolean macIsValid = IPUtils.isValidMac(mac);
    if (!macIsValid) {
      return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
    } else {// expected form XX:XX:XX:XX:XX:XX
      // Indices where (i + 1) % 3 == 0, which are 2, 5, 8, 11 and 14, must hold ':', and every
      // other index must not. For "00:1A:2B:3C:4D:5E", index 2 is ':', so it passes.
      // "00-1A-2B-3C-4D-5E" fails at index 2. This loop does not check the length itself.
      for (int i = 0; i < mac.length(); i++) {
        if ((i + 1) % 3 == 0) {
          if (mac.charAt(i) != ':') {
            return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
          }
        } else if (mac.charAt(i) == ':') {
          return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
        }
      }
    }

    String ip = boardConfig.getIp();
    if (ip == null || ip.isEmpty()) {
      return error(Messages.AbstractBurner_msg_serverIP_is_null);
    }

    String subnetMask = boardConfig.getSubnetMask();
    if (IPUtils.isBlank(subnetMask)) {
      return error(Messages.AbstractBurner_msg_subnetMask_is_null);
    }
    String gateway = boardConfig.getGateway();
    if (IPUtils.isBlank(gateway)) {
      return error(Messages.AbstractBurner_msg_gateway_is_null);
    }


    return Status.OK_STATUS;
  }

  /**
   * Logs only in command-line mode; in GUI mode the returned ERROR status, tagged with the
   * com.quanenix.burn plug-in id, is the only trace of the message.
   */
  public IStatus error(String msg) {
    if (ToolUtils.isCmdLine()) {
      Log.errorln(msg);
    }
    return new Status(IStatus.ERROR, "com.quanenix.burn", msg);
  }

  /**
   * A null status counts as success, because validNetConfig and validSameNet return null instead
   * of OK_STATUS when they pass.
   */
  protected boolean isOK(IStatus status) {
    return (status == null || status.isOK());
  }

  /**
   * Can return null on success, so callers should test the result the way isOK does rather than
   * calling isOK() on it directly.
   */
  public IStatus checkBeforeBurn() {
    return validNetConfig();
  }



  /**
   * The new thread only posts work to the UI thread. There the dialog runs with fork and cancel
   * both false, so TFTPService.stop executes on the UI thread while the progress dialog shows.
   * finish runs in finally, so the burn monitor completes even if stop throws. Exceptions from the
   * dialog run are dropped.
   */
  protected void shutDownTFTP(IFastbootProgressMonitor fastbootMonitor) {
    new Thread(new Runnable() {

      @Override
      public void run() {
        Display.getDefault().asyncExec(new Runnable() {

          @Override
          public void run() {
            ProgressMonitorDialog d = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            try {
              d.run(false, false, new IRunnableWithProgress() {

                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                  try {

                    monitor.setTaskName(Messages.AbstractBurner_shuting_down_TFTP_Server_Please_wait_for_a_moment);
                    TFTPService.TFTPSERVICE.stop();
                  } finally {
                    fastbootMonitor.finish();
                  }
                }
              });
            } catch (InvocationTargetException e) {
            } catch (InterruptedException e) {
            }
          }
        });

      }
    }).start();


  }

  /**
   * The base class does nothing and reports 0; subclasses that can erase override this.
   */
  public int erase(IFastbootProgressMonitor fastbootMonitor, CommonBurnerWorker worker) {
    return 0;// not support
  }

  /**
   * Picks one channel to close from the transfer way: I2C, USB or JTAG groups, UDP, or Serial over
   * a socket. Serial without a socket, and any way not listed, closes nothing. Returns early when
   * there is no worker, even for the UDP case, which does not use it.
   */
  protected void closeByTrans() {
    AbstractBurnerWorker worker = getBurnerWorker();
    if (worker == null) {
      return;
    }
    TransferWay transferWay = getBurnContext().getTransferWay();
    boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
    boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude
        || transferWay == TransferWay.UsbAndSerial;
    boolean isJtag =
        transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial;
    if (isI2C) {
      I2cCommand.I2cCloseChannel();
      worker.infoln("\nI2C channels were closed successfully.");
    } else if (isUsb) {
      CallLibUSBWorker.closeUsb(transferWay);
      worker.infoln("\nUSB channels were closed successfully.");
    } else if (isJtag) {
      // On series 7 chips with fastboot started, a reset command is sent before the JTAG release;
      // its failure is caught so the release below still runs.
      if (FastbootView.isChipBranchSeries7() && FastbootView.isFastbootStart()) {
        String resetCommand = "reset";
        try {
          worker.sendCommandNoReturnValue(resetCommand);
        } catch (IOException | ReceiveTimeOutException e) {
          // a failed reset is ignored here
        }
      }
      CallLibJTAGWorker.releaseJtag();
      worker.infoln("\nJTAG channels were closed successfully.");
    } else if (transferWay == TransferWay.UDP) {
      // A file descriptor of -1 means no bootrom device is open, so destroyDevice is called only
      // for a real descriptor.
      if (CallLibBootromWorker.getUdpFd() != -1) {
        CallLibBootromWorker.destroyDevice(CallLibBootromWorker.getUdpFd());
      }
    } else if (TransferWay.Serial == transferWay) {
      if ((getBurnContext().getBoardConfig()).isSocket()) {
        if (CallLibBootromWorker.getSocketFd() != -1) {
          CallLibBootromWorker.destroyDevice(CallLibBootromWorker.getSocketFd());
        }
      }
    }
  }



}
