/*
 * Holds the burning tool's user-facing text as public static String fields, filled by Eclipse's
 * NLS from a properties bundle. When the class is first initialized, the static block passes
 * BUNDLE_NAME and this class to NLS.initializeMessages. NLS reads the bundle through the class's
 * loader and writes each key's value into the field with the same name. Other code then reads the
 * fields directly, such as Messages.BurnComposite_Burn_Text, with no lookup call. Only the names
 * link fields to keys, so the order and grouping of the declarations have no effect on loading.
 */
package com.quanenix.burn;

import org.eclipse.osgi.util.NLS;

/**
 * Only static state lives here. Nothing in the class reads an instance, and the private
 * constructor below stops one from being made, so the fields are reached through the class name.
 */
public class Messages extends NLS{

	
	/**
	 * General error texts. NLS sets these, like the other public static fields, during class
	 * initialization. The JVM runs that once and finishes it before other threads can read the
	 * fields, so they see the loaded text rather than the default null.
	 */
	public static String MESSAGE_NUMBERFORMAT_EXCEPTION;
	public static String MESSAGE_UNKNOWHOST_EXCEPTION;
	public static String IO_EXCEPTION;
	public static String MESSAGE_SERIALSERVER_IP_ERROR;
	
	/**
	 * The key for this field is its full name. Renaming the field without renaming the key in the
	 * bundle leaves the field holding NLS's absent-message text instead of the real wording.
	 */
	public static String msg_File_name_is_too_long_please_use_a_short_name_instead;
	
	//**********************************Fastboot*********************//
	public static String FastbootView_TransferWay;
	/**
	 * Display names for the transfer ways offered by the Fastboot view. The values come from the
	 * bundle for the current locale, so the same field can hold different text under different
	 * locales. Code that needs a fixed identifier cannot rely on these strings staying the same.
	 */
	public static String FastbootView_TransferWay_Serial;
	public static String FastbootView_TransferWay_Net;
	public static String FastbootView_TransferWay_NetNonNude;
	public static String FastbootView_TransferWay_Usb;
	public static String FastbootView_TransferWay_UsbTransNet;
	
	/**
	 * Declared apart from the block above. NLS matches by name only, so where a field sits in the
	 * class changes nothing about how it is loaded.
	 */
	public static String FastbootView_TransferWay_Uart2Compress;
	public static String FastbootView_TransferWay_Usb2I2c;
	
	/**
	 * More transfer-way names, for combined, GPT, bootrom and JTAG modes. Key lookup is
	 * case-sensitive, so FastbootView_TransferWay_GPT would not match a key written as
	 * FastbootView_TransferWay_Gpt.
	 */
	public static String FastbootView_TransferWay_UsbANDSerial;
	public static String FastbootView_TransferWay_GPT;
	public static String FastbootView_TransferWay_I2cBootrom;
	public static String FastbootView_TransferWay_UsbBootrom;
	public static String FastbootView_TransferWay_UsbNonNude;
	public static String FastbootView_TransferWay_JTAGANDNET;
	public static String FastbootView_TransferWay_JTAG;
	public static String FastbootView_TransferWay_JTAGANDSerial;
	public static String FastbootView_TransferWay_JTAGKEEPTHEPOWERON;
	/**
	 * Title for Fastboot message dialogs. A field declared with no matching key still compiles and
	 * still loads; the mismatch only shows at run time, as the absent-message text on screen.
	 */
	public static String FASTBOOT_MessageDialog_Title;
	
	
	/**
	 * Captions for the Fastboot view's tabs and for its board, PC and network settings. NLS stores
	 * the final text, not a key, so a widget can show the field's value as it is.
	 */
	public static String FastbootView_BoardConfig;
	public static String FastbootView_MacAddress;
	public static String FastbootView_TabeMMC;
	public static String FastbootView_TabFastboot;
	public static String FastbootView_TabDdrCheck;
	public static String FastbootView_TabPartition;
	public static String FastbootView_TabCommonPartition;
	public static String FastbootView_TabAddress;
	public static String FastbootView_TabMerge;
	public static String FastbootView_TabCheckSum;
	public static String FastbootView_DdrBurn;
	public static String FastbootView_TabBoard;
	public static String FastbootView_IPAddress;
	public static String FastbootView_SubnetMask;
	public static String FastbootView_Gateway;
	public static String FastbootView_ImportantNotes;
	public static String FastbootView_Reload;
	public static String FastbootView_ServerIP;
	public static String FastbootView_SerialPort;
	public static String FastbootView_LocalPCConfig;
	public static String FastbootView_PcAndBoradConfig;
	
	
	/**
	 * Address and length labels for the address-burning panel.
	 */
	public static String AddressComposite_Address;
	public static String AddressComposite_Length;
	
	//**********************************upload********************//
	public static String UploadOptionDialog_MessageToSelectTheDataType;
	/**
	 * Title of the upload option dialog; the field above it holds the prompt for choosing the data
	 * type.
	 */
	public static String UploadOptionDialog_Title;
	
	//**********************************BadCheckTab********************//
	public static String BadCheckTab_Title;
	
	/**
	 * Button captions and result texts for the bad-block check tab, including the empty-result
	 * cases.
	 */
	public static String BadCheckComposite_CheckButton_Text;
	public static String BadCheckComposite_EraseButton_Text;
	public static String BadCheckComposite_No_Bad_Blocks_Found;
	public static String BadCheckComposite_Nothing_to_display;
	public static String BadCheckComposite_BadInfo;
	
	//**********************************BurnComposite********************//
	
	public static String BurnComposite_Browse_Text;
	/**
	 * Texts for the main burn panel: button captions, save-dialog filter captions, and success or
	 * failure messages for burn, erase and upload.
	 */
	public static String BurnComposite_Save_Text;
	public static String BurnComposite_Save_Filter_XML;
	public static String BurnComposite_Save_Filter_All;
	public static String BurnComposite_Burn_Message_Failed;
	public static String BurnComposite_Burn_Message_Success;
	public static String BurnComposite_Burn_Text;
	public static String BurnComposite_DdrCheck_Text;
	public static String BurnComposite_Erase_Message_Failed;
	public static String BurnComposite_Erase_Message_Success;
	/**
	 * Where a loaded text carries MessageFormat-style slots such as {0}, callers fill them with
	 * NLS.bind. For example, a text of the form 'done in {0}' bound with "12s" yields 'done in
	 * 12s'. The field itself keeps the unbound text.
	 */
	public static String BurnComposite_Burn_Message_Success_And_Time;
	public static String BurnComposite_Erase_Text;
	public static String BurnComposite_LABEL_FALSHTYPE;
	public static String BurnComposite_LABEL_FALSHID;
	public static String BurnComposite_LABEL_FILE;
	public static String BurnComposite_Upload_Message_Failed;
	public static String BurnComposite_Upload_Message_Success;
	public static String BurnComposite_Upload_Text;
	

	
	//*****************************PartitionComposite**********************************//
	public static String PartitionComposite_FileSystemUnsupported;
	/**
	 * Texts for the partition table panel, including its column headers. The names are matched to
	 * bundle keys exactly as written, COLOMN included.
	 */
	public static String PartitionComposite_FlashTypeUnsupported;
	public static String PartitionComposite_LABEL_PARTITION_FILE;
	public static String PartitionComposite_Message_Save_Partition_File_Changes;
	public static String PartitionComposite_Message_Save_Partition_File_Changes_Dialog;
	public static String PartitionComposite_TABLE_COLOMN_ADD;
	public static String PartitionComposite_TABLE_COLOMN_FILE;
	public static String PartitionComposite_TABLE_COLOMN_FILESYSTEM;
	public static String PartitionComposite_TABLE_COLOMN_FLASHTYPE;
	public static String PartitionComposite_TABLE_COLOMN_LENGTH;
	public static String PartitionComposite_TABLE_COLOMN_NAME;
	public static String PartitionComposite_TABLE_COLOMN_SEL;
	public static String PartitionComposite_TABLE_COLOMN_START;
	public static String PartitionComposite_TABLE_COLOMN_JUMP;
	public static String PartitionComposite_InvalidUnit;
	
	
	//***************************EmmcComposite*******************************//
	public static String EmmcComposite_Create_eMMC_Partition_Table;
	/**
	 * Labels for the eMMC panel, plus its sparse-file size and capacity errors.
	 */
	public static String EmmcComposite_LABEL_PartitionFile;
	public static String EmmcComposite_SparseFile_Size;
	public static String EmmcComposite_SparseFile_Over_PartSize;
	public static String EmmcComposite_Capacity_Error;
	
	
	/**
	 * Validation messages for checks before a burn, covering addresses, file paths, boot-file
	 * size, network fields and flash type. Several fields differ only by an in_row_ or
	 * lastPartition suffix. Each is a distinct key, so each form needs its own entry in the
	 * bundle.
	 */
	public static String AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_;
	public static String AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_lastPartition;
	public static String AbstractBurner_msg_serialPort_is_null;
	public static String AbstractBurner_msg_serverIP_is_null;
	public static String AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m;
	public static String AbstractBurner_msg_the_file_can_not_be_a_directory;
	public static String SplitImg_msg_the_path_can__be_a_directory;
	public static String AbstractBurner_msg_the_file_can_not_be_opened_in_row_;
	public static String AbstractBurner_msg_bootFile_invalid_size;
	
	/**
	 * Consistency errors among gateway, board IP and server IP, for equal addresses and for
	 * addresses on different nets.
	 */
	public static String AbstractBurner_msg_gateway_and_ip_are_same;
	public static String AbstractBurner_msg_gateway_and_serverip_are_same;
	public static String AbstractBurner_msg_boardip_and_serverip_are_same;
	public static String AbstractBurner_msg_gateway_and_ip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_gateway_and_serverip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_boardip_and_serverip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_boardIP_is_null;
	public static String AbstractBurner_msg_subnetMask_is_null;
	public static String AbstractBurner_msg_gateway_is_null;
	public static String AbstractBurner_msg_falshType_is_null;
	public static String AbstractBurner_msg_macAddress_is_null;
	public static String AbstractBurner_msg_macAddress_is_invalid;
	public static String AbstractBurner_msg_bootFile_is_null;
	public static String AbstractBurner_msg_emmc_no_createTable_and_non_partition;
	public static String AbstractBurner_msg_the_file_does_not_exist;
	public static String AbstractBurner_msg_the_file_path_is_empty;
	/**
	 * The in_row_ and plain variants sit side by side here. They load independently, so supplying
	 * one key in the bundle does not fill the other.
	 */
	public static String AbstractBurner_msg_the_file_path_is_empty_in_row_;
	public static String AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_;
	public static String AbstractBurner_msg_the_file_size_must_be_nonzero;
	public static String AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_;
	public static String AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength;
	public static String AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength;
	public static String AbstractBurner_msg_file_does_not_exist_in_row_;
	public static String AbstractBurner_msg_file_path_does_not_select_in_row_;
	public static String AbstractBurner_msg_file_path_does_not_select;
	public static String AbstractBurner_msg_first_partition_must_greater_file_and_partition_table;
	public static String AbstractBurner_msg_invalid_file_system_in_row_;
	public static String AbstractBurner_msg_invalid_flash_type_in_row_;

	/**
	 * Partition burner errors, including the TFTP server start texts. The number 69 appears only
	 * in the field names; NLS takes nothing from a name beyond matching it to a key.
	 */
	public static String PartitionBurner_msg_invalid_file_path_in_row_;
	public static String PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_;
	public static String PartitionBurner_msg_address_overlap_in_row_;
	public static String PartitionBurner_msg_start_Tftp_server_failed_on_port_69;
	public static String PartitionBurner_msg_start_Tftp_server_on_port_69_is_used;
	public static String PartitionBurner_msg_start_Tftp_server_start;
	public static String PartitionBurner_msg_start_serial_failed_on_port;
	public static String PartitionBurner_msg_invalid_fastboot_fileSystem;
	public static String PartitionBurner_msg_invalid_fastboot_start;
	public static String PartitionBurner_msg_invalid_fastboot_length;
	public static String PartitionBurner_msg_invalid_flash_type;
	public static String PartitionBurner_msg_invalid_flash_type_ssd;
	public static String PartitionBurner_msg_no_burning_partition;
	public static String PartitionBurner_msg_check_serviceIp;
	
	/**
	 * Errors for a mismatch between a row's file and its chosen file system, and for unreadable
	 * files or bad partition sizes.
	 */
	public static String PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_;
	public static String PartitionBurner_msg_file_is_not_yaffs_but_file_system_is_yaffs_in_row_;
	public static String PartitionBurner_msg_failed_to_open_the_file_in_row_;
	public static String PartitionBurner_msg_invalid_partition_size_in_row_;
	
	/**
	 * Serial-port connection status texts used during partition burning. serialPortWaitTimeOut
	 * does not share the prefix of its neighbours, which NLS ignores; it loads under its own key,
	 * starting with a lowercase letter.
	 */
	public static String PartitionBurner_SerialPort_Connection_Failed;
	public static String PartitionBurner_SerialPort_Connection_Error;
	public static String PartitionBurner_SerialPort_Connection_Success;
	public static String serialPortWaitTimeOut;
	public static String PartitionBurner_SerialPort_Connectioned_Success;
	public static String PartitionBurner_SerialPort_Connection_Failed_tip;
	public static String PartitionBurner_SerialPort_Connection_Reset;
	public static String PartitionBurner_SerialPort_Connection_Error_tip;
	public static String PartitionBurner_SerialPort_Connection_BurnError_Tip;
	
	/**
	 * Length-alignment errors for a partition row and for the last partition's length.
	 */
	public static String PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_;
	public static String PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen;
	
	/**
	 * Labels for the Fastboot preference page's message-level settings and its option switches.
	 */
	public static String FastbootPreferencePage_Debug_Message;
	public static String FastbootPreferencePage_Info_Message;
	public static String FastbootPreferencePage_Is_Debug_On;
	public static String FastbootPreferencePage_Is_UpdateBootargs_On;
	public static String FastbootPreferencePage_Is_SameNetWork_Off;
	public static String FastbootPreferencePage_Is_Dialog_On;
	public static String FastbootPreferencePage_Received_Message;
	public static String FastbootPreferencePage_Warning_Message;
	
	
	/**
	 * Error dialog title, then progress texts for setting up, collecting, checking and pinging the
	 * server IP and refreshing the UI.
	 */
	public static String FASTBOOT_ERROR_Title;
	public static String FastbootView_SetupServerIP;
	public static String FastbootView_CollectingServerIPs;
	public static String FastbootView_CheckingIPs;;
	public static String FastbootView_UpdateUI;;
	public static String FastbootView_PingServerIP;
	
	
	/**
	 * Labels for the bootargs preference page: environment type, parameter items, per-flash
	 * identifiers and the dialog-on-check option.
	 */
	public static String BootargsPreferencePage_SetEnvType;
	public static String BootargsPreferencePage_SetEnvType_Name;
	public static String BootargsPreferencePage_SetEnvType_SetPart;
	public static String BootargsPreferencePage_SetEnvParameters;
	public static String BootargsPreferencePage_SetEnvParameters_ParaItem;
	
	public static String BootargsPreferencePage_FlashID_Nand;
	public static String BootargsPreferencePage_FlashID_Spi;
	public static String BootargsPreferencePage_FlashID_Emmc;
	public static String BootargsPreferencePage_OpenDialogWhenCheck;
	
	
	/**
	 * Step texts for the eMMC burner, numbered from 1. Each step is its own key, so adding a step
	 * means adding both a field here and a matching key in the bundle.
	 */
	public static String EmmcBurner_Step_1;
	public static String EmmcBurner_Step_2;
	public static String EmmcBurner_Step_3;
	public static String EmmcBurner_Step_4;
	public static String EmmcBurner_Step_5;
	public static String EmmcBurner_Step_6;
	public static String EmmcBurner_Step_7;
	
	
	/**
	 * Step texts for the Fastboot burner.
	 */
	public static String FastbootBurner_Step_1;
	public static String FastbootBurner_Step_2;
	public static String FastbootBurner_Step_3;
	public static String FastbootBurner_Step_4;
	public static String FastbootBurner_Step_5;
	
	/**
	 * Confirmation texts for exiting while a burn, erase or upload is still running.
	 */
	public static String FastbootWorkbenchListener_fastboot_is_running_for_burning_are_you_sure_to_exit;
	public static String FastbootWorkbenchListener_fastboot_is_running_for_erasing_are_you_sure_to_exit;
	public static String FastbootWorkbenchListener_fastboot_is_running_for_uploading_are_you_sure_to_exit;
	
	public static String PartitionBurner_Step_1;
	public static String PartitionBurner_Step_2;
	public static String PartitionBurner_Step_3;
	public static String PartitionBurner_Step_4;
	public static String PartitionBurner_Step_5;
	public static String PartitionBurner_Step_6;
	public static String PartitionBurner_Step_7;
	
	public static String MergeBurner_Step_1;
	public static String MergeBurner_Step_2;
	public static String MergeBurner_Step_3;
	
	
	/**
	 * Address burner input and file errors: address, length, alignment, file choice and flash
	 * type.
	 */
	public static String AddressBurner_msg_exception_occurs_while_reading_the_file_please_try_again;
	public static String AddressBurner_msg_file_does_not_exist_or_is_a_directory;
	public static String AddressBurner_msg_invalid_file_for_the_flash_is_SPI_but_the_file_is_a_Yaffs_type_file;
	public static String AddressBurner_msg_please_input_address;
	public static String AddressBurner_msg_please_input_length;
	public static String AddressBurner_msg_input_length_align;
	public static String AddressBurner_msg_please_select_the_file_to_;
	public static String AddressBurner_msg_please_select_the_flash_type;
	
	/**
	 * Step texts for the address burner, numbered like the other burners' step fields.
	 */
	public static String AddressBurner_Step_1;
	public static String AddressBurner_Step_2;
	public static String AddressBurner_Step_3;
	public static String AddressBurner_Step_4;
	public static String AddressBurner_Step_5;
	public static String AddressBurner_Step_6;
	public static String AddressBurner_Step_7;
	
	
	/**
	 * Shared titles for warning and confirmation dialogs, and the cancel notice.
	 */
	public static String FASTBOOT_WARNING_Title;
	public static String FASTBOOT_CONFIRM_Title;
	public static String INFO_MESSAGE_CANCEL;
	
	public static String PartitionComposite_Message_Save_EMMC_Partition_File_Changes;
	public static String PartitionComposite_msg_Make_sure_to_overwrite_partitions;
	public static String PartitionComposite_msg_invalid_partition_file_please_check_the_file;
	public static String PartitionComposite_msg_file_exists_already_whether_to_overwrite_it;
	public static String AbstractBurner_msg_file_exists_please_check_file;
	
	/**
	 * Unit and size rules reported for partition length and start values, and for empty partition
	 * sizes.
	 */
	public static String PartitionComposite_msg_partition_length_should_be_with_unit_KorM_or_1024_times;
	public static String PartitionBurner_msg_the_partition_size_can_not_be_null_in_row_;
	public static String PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times;
	public static String PartitionComposite_msg_invalid_CABoot_file_please_check_the_file;
	public static String PartitionComposite_msg_please_check_one_Partition;
	
	public static String PartitionComposite_PartitionInvalidLength_For_PARTITION;
	public static String PartitionComposite_PartitionInvalidLength;
	
	/**
	 * Step texts for the checker burner, followed by a recommendation label and the default XML
	 * path label.
	 */
	public static String CheckerBurner_Step_1;
	public static String CheckerBurner_Step_2;
	public static String CheckerBurner_Step_3;
	public static String CheckerBurner_Step_4;
	public static String CheckerBurner_Step_5;
	public static String Recommend;
	public static String PartitionComposite_LABEL_Default_Use_XML_Path;
	
	public static String EmmcComposite_LABEL_CREATE_IMAGE;
	
	public static String EmmcComposite_LABEL_CREATE_EmmcOrUfs_IMAGE;
	public static String BurnComposite_Create_Image_Success;
	public static String BurnComposite_Create_Image_Failed;
	
	public static String PartitionComposite_ButtonCaption_CreateImage;
	
	/**
	 * Labels for the checksum tab: algorithm, result and file, plus its length error.
	 */
	public static String CheckSumComposite_AlgorithmType;
	public static String CheckSumComposite_CheckSumResult;
	public static String CheckSumComposite_CheckSumFile;
	public static String CheckSumComposite_CheckSumFile_Length_ERROR;
	
	/**
	 * Generic dialog buttons, then the view's load, save and USB-to-Ethernet labels.
	 */
	public static String ConfigDialog_OK;
	public static String ConfigDialog_Cancel;
	public static String ConfigDialog_Delete;
	public static String FastbootView_Load;
	public static String FastbootView_Save;
	public static String FastbootView_Usb2EtherNet;
	
	/**
	 * Programmer-file labels for each panel, then texts for creating a USB package and its failure
	 * cases.
	 */
	public static String PartitionComposite_LABEL_PROGRAMER_FILE;
	public static String AddressComposite_LABEL_PROGRAMER_FILE;
	public static String FastbootComposite_LABEL_PROGRAMER_FILE;
	public static String EmmcComposite_LABEL_PROGRAMER_FILE;
	public static String BurnComposite_Create_Usb_Package_Text;
	public static String BurnComposite_No_Partitions;
	public static String BurnComposite_Create_Usb_Package_Success;
	public static String BurnComposite_Create_Usb_Package_Failed;
	public static String BurnComposite_Emmc_Usb_Pack_Size_Not_Compatible;
	public static String BurnComposite_Usb_Pack_File_IO_Error;
	public static String BurnComposite_Emmc_Usb_Pack_Create_Image_Failed;
	public static String BurnComposite_Usb_Pack_Canceled;
	
	public static String AddressBurner_No_Programmer_File;
	public static String EmmcBurner_Insufficient_Partition_Length;
	public static String FastbootView_Unsupported_Device;
	
	
	/**
	 * Texts for automatic bootargs generation: blkdevparts, the naming rule, import, export,
	 * preview, file extension, empty blocks and file lookup.
	 */
	public static String BurnComposite_Auto_Bootargs;
	public static String BurnComposite_Auto_Bootargs_Blkdevparts;
	public static String BurnComposite_Auto_Bootargs_PartMustBeNamed;
	public static String BurnComposite_Auto_Bootargs_Import;
	public static String BurnComposite_Auto_Bootargs_Export;
	public static String BurnComposite_Auto_Bootargs_Preview;
	public static String BurnComposite_Auto_Bootargs_FileExt;
	public static String BurnComposite_Auto_Bootargs_HaveEmptyBlocks;
	public static String BurnComposite_Auto_Bootargs_FileNotFound;
	
	
	/**
	 * Notice shown while the TFTP server is shutting down.
	 */
	public static String AbstractBurner_shuting_down_TFTP_Server_Please_wait_for_a_moment;
	
	public static String PartitionBurner_UBI_only_support_Nand_flash;
	public static String PartitionBurner_EXT3_only_support_Emmc_flash;
	
	/**
	 * TFTP preference labels: speed, port, packet-loss handling, retry count and no-response
	 * timeout.
	 */
	public static String TFTPPreferencePage_TFTP_SPEED;
	public static String TFTPPreferencePage_TFTP_PORT;
	public static String TFTPPreferencePage_DEAL_WITH_LOSING_PACKAGE;
	public static String TFTPPreferencePage_MAX_LOSING_PACKAGES;
	public static String TFTPPreferencePage_TFTP_RETRY_COUNT;
	public static String TFTPPreferencePage_TFTP_NO_RESPONSE_TIMEOUT;
	
	public static String TFTPPreferencePage_TFTP_SPLIT_FILE_SIZE;
	public static String YAFFSPreferencePage_YAFFS_SPLIT_FILE_SIZE;
	
	/**
	 * Image fill preference labels, including the NAND pin save mode; the TFTP CRC and window size
	 * labels follow.
	 */
	public static String ImageFillPerferencePage_Setting;
	public static String ImageFillPerferencePageg_Tips;
	public static String ImageFillPerferencePageg_NandPinSaveModeSetting;
	public static String ImageFillPerferencePageg_NandPinSaveMode;
	public static String TFTPPreferencePage_TFTP_CRC_CHECK;
	public static String TFTPPreferencePage_TFTP_WindowSize_Open;
	public static String TFTPPreferencePage_TFTP_WindowSize_BlockCount;
	
	/**
	 * Command preference tips and I2C settings: baud rate, device address, delay, timeout and
	 * retry count.
	 */
	public static String CommandSettingPreferencePage_NetSelect_Tips;
	public static String CommandSettingPreferencePage_I2C_Command_Tips;
	public static String CommandSettingPreferencePage_I2C_BaudRate;
	public static String CommandSettingPreferencePage_I2C_DeviceAddress;
	public static String CommandSettingPreferencePage_I2C_Delay;
	public static String CommandSettingPreferencePage_I2C_Timeout;
	public static String CommandSettingPreferencePage_I2C_RetryCount;
	
	/**
	 * NAND image creation: button, unsupported notices, dialog labels and validation errors.
	 */
	public static String PartitionComposite_Button_MakeNandImage;
	public static String PartitionComposite_MakeNandImage_DoNotSupport;
	public static String NandImage_DoNotSupport;
	
	public static String NandImageDialog_Title;
	public static String NandImageDialog_IPVersion;
	public static String NandImageDialog_NandType;
	public static String NandImageDialog_OOBSize;
	public static String NandImageDialog_Randomization;
	public static String NandImageDialog_BlockSize;
	public static String NandImageDialog_Make;
	public static String NandImageDialog_Close;
	public static String NandImageDialog_NandIPError;
	public static String NandImageDialog_NandTypeError;
	public static String NandImageDialog_OOBSizeError;
	public static String NandImageDialog_DstFolder;
	public static String NandImageDialog_DstFolderSelect;
	public static String NandImageDialog_Tips;
	public static String PartitionComposite_MakeNandImage_Finish;
	public static String NandImageDialog_BlockSizeError;
	public static String NandImageDialog_BlockSize_NotSelected_Error;
	/**
	 * Command setting labels for serial commands, erase and reset before a burn, MMC write speed,
	 * and the last-partition and board lengths.
	 */
	public static String Command_Setting;
	public static String Serial_Command;
	public static String Serial_Command_Timeout;
	public static String Serial_Command_Timeout_Tips;
	public static String Erase_Command_Setting;
	public static String Erase_BeforeBurn_Command_Setting;
	public static String Reset_BeforeBurn_Command_Setting;
	public static String Mmc_Write_Command_Speed;
	public static String Mmc_Write_Command_Setting_Tips;
	public static String Get_LastPartition_Length_In_MakeImage;
	public static String Set_All_board_Length;
	public static String Set_LastPartition_Length;
	
	/**
	 * Texts for choosing the programming way, plus the XML parse failure text.
	 */
	public static String SelectProWay;
	public static String PleaseSelectProWay;
	public static String PleaseSelectProWay_Notes;
	public static String UanbleParseXml;
	
	/**
	 * Merge tab labels; the last states the connection requirement for merging.
	 */
	public static String MergeComposite_LABEL_PartitionFile;
	public static String MergeComposite_MergeImage_Button;
	public static String MergeComposite_MergeImage_Must_Connection;
	
	/**
	 * Status labels for the light view's boot stages, from serial and CPU through DDR init and
	 * training.
	 */
	public static String LightView_Serial;
	public static String LightView_Cpu;
	public static String LightView_Bootrom;
	public static String LightView_BootFrom;
	public static String LightView_CAType;
	public static String LightView_ReadEmmc;
	public static String LightView_ReadSD;
	public static String LightView_DDRInit;
	public static String LightView_DDRTraining;
	
	
	/**
	 * Later light-view stages: Fastboot start, flash type match, NAND or eMMC flash and TFTP, then
	 * the board check button and its texts.
	 */
	public static String LightView_FastbootStart;
	public static String LightView_FlashTypeMatch;
	public static String LightView_NandFlash;
	public static String LightView_EmmcFlash;
	public static String LightView_Tftp;
	public static String LightView_Read_File_ERROR;
	public static String BoardCheckComposite_CheckBorad_Button;
	public static String BoardCheckComposite_CheckBorad_StartInfo;
	public static String BoardCheckComposite_CheckBorad_WaitInit_ERROR;
	

	public static String PartitionComposite_Message;
	
	public static String PartitionComposite_Select_NandImage_Type;
	/**
	 * Unit words for reporting the total burn time, with one key per unit.
	 */
	public static String AbstractBurner_BurnTotalTime_hours;
	public static String AbstractBurner_BurnTotalTime_minutes;
	public static String AbstractBurner_BurnTotalTime_seconds;
	
	public static String EmmcComposite_EmmcEraseAll;
	
	public static String CommandSettingPreferencePage_DiskFormatting;
	public static String CommandSettingPreferencePage_EraseCASetting;
	public static String CommandSettingPreferencePage_ResetCommandSetting;
	
	
	/**
	 * CRC failure texts for TFTP and JTAG transfers, and part-file create or delete failures.
	 */
	public static String Partition_TFTP_CRC_Failed;
	public static String Partition_JTAG_CRC_Failed;
	public static String AddressBurnerWorker_PartFile_Create_Failed;
	public static String AddressBurnerWorker_PartFile_Delete_Failed;
	
	public static String BoardConfig_Dialog;
	
	public static String EmmcBurner_CheckHasSelectNullFile;
	public static String Fastboot_NotSupportUsbTransNetWay;
	public static String Burner_NotFoundUsb2EthPort;
	
	/**
	 * Programmer format error and file or directory create and delete failures.
	 */
	public static String ProgrammerFromatError;
	public static String FileDeleteFailed;
	public static String FileCreateFailed;
	public static String DirectoryCreateFailed;
	
	/**
	 * Texts for FT status results of the I2C channel, one field per status name, then
	 * device-address input checks and I2C upgrade results.
	 */
	public static String Message_INFO;
	public static String Message_FT_I2C;
	public static String Message_FT_OK;
	public static String Message_FT_INVALID_HANDLE;
	public static String Message_FT_DEVICE_NOT_FOUND;
	public static String Message_FT_DEVICE_NOT_OPENED;
	public static String Message_FT_IO_ERROR;
	public static String Message_FT_INSUFFICIENT_RESOURCES;
	public static String Message_FT_INVALID_PARAMETER;
	public static String Message_FT_INVALID_BAUD_RATE;
	public static String Message_FT_DEVICE_NOT_OPENED_FOR_ERASE;
	public static String Message_FT_DEVICE_NOT_OPENED_FOR_WRITE;
	public static String Message_FT_FAILED_TO_WRITE_DEVICE;
	public static String Message_FT_EEPROM_READ_FAILED;
	public static String Message_FT_EEPROM_WRITE_FAILED;
	public static String Message_FT_EEPROM_ERASE_FAILED;
	public static String Message_FT_EEPROM_NOT_PRESENT;
	public static String Message_FT_EEPROM_NOT_PROGRAMMED;
	public static String Message_FT_INVALID_ARGS;
	public static String Message_FT_NOT_SUPPORTED;
	public static String Message_FT_OTHER_ERROR;
	public static String Message_FT_DEVICE_LIST_NOT_READY;
	public static String Message_DeviceAddress_isHex;
	public static String Message_DeviceAddress_isNotEmpty;
	public static String PartitionBurnerWork_I2cOpenChannel_Fail;
	public static String PartitionBurnerWork_GetLastPartitionLen_Fail;
	public static String PartitionBurnerWork_I2c_Upgrade_Fail;
	public static String PartitionBurnerWork_I2c_Upgrade_Run;
	public static String PartitionBurnerWork_I2c_Upgrade_Finish;
	public static String PartitionBurnerWork_I2c_Not_Exist;
	public static String PartitionBurnerWork_I2c_Upgrade_Write_Flash_Timeout;
	
	/**
	 * Boot-stage error texts. The trailing comments describe each one, but the text shown comes
	 * only from the bundle.
	 */
	public static String  ERROR_INFO_HEAD_AREA_FORMAT_ERR; //!< Head format error.
	public static String ERROR_INFO_VERIFY_KEY_AREA_FAILED; //!< Verify key failed. 
	public static String ERROR_INFO_AUX_AREA_FORMAT_ERR;  //!< Aux format error.
	public static String ERROR_INFO_VERIFY_AUX_CODE_FAILED; //!< Verify aux code err.
	public static String ERROR_INFO_VERIFY_AUX_AREA_FAILED; //!< Verify aux area failed.
	public static String ERROR_INFO_VERIFY_PARAM_AREA_FAILED; //!< Verify param area failed. 
	public static String ERROR_INFO_PARAM_LEN_ERR; //!< The parameter's length is fault.
	public static String ERROR_INFO_AUX_CODE_EXEC_FAILED; //!< Aux exec actions failed.
	public static String ERROR_INFO_DDR_WL_ERR;           //!< write leveling failed.
	public static String ERROR_INFO_DDR_HWG_ERR;          //!< hardware gate training failed.
	public static String ERROR_INFO_DDR_GATE_ERR;         //!< gate training failed.
	public static String ERROR_INFO_DDR_DDRT_ERR;         //!< ddrt failed.
	public static String ERROR_INFO_DDR_HWRD_ERR;         //!< hardware read training failed.
	public static String ERROR_INFO_DDR_MPR_ERR;          //!< MPR training failed.
	public static String ERROR_INFO_DDR_DATAEYE_ERR;      //!< DATAEYE training failed.
	public static String ERROR_INFO_DDR_DDRE_ERR;         //!< DDR params err.
	/**
	 * Error texts for JTAG start, power-on, board reset, frame sending, command execution,
	 * timeouts, mode errors, download, PC IP lookup and disk space.
	 */
	public static String ERROR_INFO_Start_JTAG; //打开JTAG失败
	public static String ERROR_INFO_Start_PowerOn;//通电失败
	public static String ERROR_INFO_Start_Reboot;//复位单板失败
	public static String ERROR_INFO_To_Send_ResetAndReboot_Frame;//发送同步帧失败
	public static String ERROR_INFO_Failed_To_Send_Start_Frame;//发送Start帧失败
	public static String ERROR_INFO_Failed_To_Send_Head_Frame;//发送Head帧失败 
	public static String ERROR_INFO_Failed_To_Send_Data_Frame;//发送Data帧失败
	public static String ERROR_INFO_Failed_To_Execute_Command;//执行命令失败 
	public static String ERROR_INFO_Failed_To_Execute_TFTPCommand;//执行TFTP命令失败
	public static String ERROR_INFO_EXECUTE_COMMAND_TIME_OUT; //超时
	public static String ERROR_INFO_Invalid_Mode_And_RealMode;//模式异常 需要重新尝试M/D
	public static String ERROR_INFO_Failed_To_Download_File;//下载文件失败
	public static String ERROR_INFO_Failed_To_Wait_Boot_Running;//等待程序启动
	public static String ERROR_INFO_Get_PC_IP_Failed;
	public static String ERROR_INFO_DISK_SPACE_LOW;//固件磁盘空间太小
	
	/**
	 * Error text for reading the flash type.
	 */
	public static String ChunkTypeError;//获取flash类型错误
	
	public static String AddressComposite_Current_NotSupport_Upload;
	public static String AddressComposite_Gpt_NotSupport_Upload;
	public static String AddressComposite_Gpt_NotSupport_EraseAll;
	
	/**
	 * Download and upload failures by transfer channel, then USB open and send errors and the
	 * unselected-file warning.
	 */
	public static String ERROR_INFO_UDP_DOWNLOAD_FAILED;
	public static String ERROR_INFO_USB_DOWNLOAD_FAILED;
	public static String ERROR_INFO_USB_UPLOAD_FAILED;
	public static String ERROR_INFO_Cur_TransferMode_NoSupport_Upload;
	
	public static String ERROR_USB_OPEN_FAILED;
	public static String ERROR_USB_OPEN_TIMEOUT;
	public static String ERROR_USB_SEND_DATA_FAILED;
	public static String WARN_SBL_IS_NOT_SELECT_FILE;
	
	/**
	 * JTAG device, serial port and boot-state errors.
	 */
	public static String ERROR_JTAG_OPENOCD_DEVICE_NOT_FOUND;
	public static String SERAIL_PORT_OPEN_FAILED;//串口出现异常
	public static String SERAIL_PORT_NO_DATA;
	
	public static String SERAIL_PORT_BOOT_NOT_RUN;
	public static String BOOT_NOT_RUN;
	public static String INVALID_PARAMETER;//错误命令
	
	/**
	 * Board-side error texts: ID, basic check, download, register read, timeout, init, CRC verify
	 * and power-off.
	 */
	public static String WRONG_ID;
	public static String INVALID_BASIC; 
	public static String DOWNLOAD_FILE_FAILED;
	public static String READ_REG_ERROR;
	public static String OPERATE_TIME_OUT;
	public static String INIT_OPENOCD_FAIL;
	public static String INIT_DDR_FAIL;
	
	public static String CRC32_VERIFY_TIMEOUT;
	public static String BOARD_POWER_OFF;
	
	/**
	 * Common tab labels and its checks for eMMC transfer support and mixed images.
	 */
	public static String CommonComposite_LABEL_Create_BurningImg;
	public static String CommonComposite_LABEL_PartitionFile;
	public static String CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission;
	public static String CommonComposite_Check_Burn_Image_NotSupport_Mixed;
	
	public static String FastbootView_TabeMMCAndUFS;
	
	public static String FAILED_TO_DOWNLOAD_FILE_BY_JTAG;
	
	public static String FastbootView_Frequency;
	public static String FastbootView_JTAGConfig;
	
	/**
	 * Serial port setting labels. These keys use a camel-case style unlike most of the class, and
	 * bundle keys must match that style exactly.
	 */
	public static String fastbootViewBaudRate;
	public static String fastbootViewStopBit;
	public static String fastbootViewParity;
	public static String fastbootViewSerialConfig;
	public static String I2C_UPGRADE_NOT_SUPPORT_ERASE;
	
	/**
	 * JTAG preference page labels: title, test signal, small-board model, start and stop.
	 */
	public static String JTAGPreferencePage_Title;
	public static String JTAGPreferencePage_JTAGTestSignel;
	public static String JTAGPreferencePage_JtagSmallBoardModel;
	public static String JTAGPreferencePage_Start;
	public static String JTAGPreferencePage_Stop;
	
	/**
	 * DDR tab labels and its file, timeout and USB-only errors.
	 */
	public static String DdrComposite_DirectoryPath;
	public static String DdrComposite_Timeout;
	public static String DdrComposite_StartBurn;
	
	public static String DdrComposite_PleaseFile;
	public static String DdrComposite_TimeoutError;
	public static String DdrComposite_OnlyUsb;
	
	/**
	 * Command-line parameter errors and NAND image page, block and flash lookup messages.
	 */
	public static String CMD_PARAMETER_NotFound;
	public static String CMD_PARAMETER_IsNull;
	public static String CMD_PARAMETER_FilePath_IsNotExist;
	public static String NAND_IMG_GET_PAGESIZE_AND_BLOCK;
	public static String CMD_PARAMETER_Invalid;
	public static String NAND_IMG_GET_FLASH;
	
	
	/**
	 * Messages for command-line burning: key and file loading, path checks, parameter errors, RXTX
	 * load failure and heap-space errors.
	 */
	public static String  MESSAGE_FAILED_To_READ_KEY;
	public static String 	MESSAGE_FAILED_To_LOAD_FILE;
	public static String ERROR_CURRENT_XML_PATH_NOT_FOUND;
	public static String ERROR_CURRENT_BURN_FILE_PATH_NOT_FOUND;
	public static String ERROR_COMMAND_PARAMETER;
	public static String MESSAGE_UNEXPECTED_NULL;
	public static String MESSAGE_EXTRA_PARAMETER_EMPTY;
	public static String CMD_FAILED_LOAD_RXTX;
	public static String MESSAGE_BURN_VERSION_NAME;
	public static String MESSAGE_BURN_BURN_BY_XML;
	public static String MESSAGE_BURN_BURN_NOTICE;
	public static String MESSAGE_ERROR_PARAMETER_INPUT;
	public static String MESSAGE_ERROR_FILE_PATH_DONT_EXIST;
	public static String MESSAGE_ERROR_PARAMETER_DONT_FIND;
	public static String MESSAGE_JAVAHEASPACE_ERROR;
	public static String MESSAGE_LOAD_FILE_SUCCESS ;
	public static String ERROR_GENERATE_XML    ;
	/**
	 * Buttons, titles and table columns for the image upgrade and factory burn screens. The spaces
	 * before the semicolons do not change the field names, so the keys are the bare names.
	 */
	public static String BUTTON_EFLASH_IMAGE_UPGRADE     ;
	public static String BUTTON_EFLASH_IMAGE_READ   ;
	public static String BUTTON_RESET    ;
	public static String TITLE_BURN_ALLINONE_IMAGE   ;
	public static String TITLE_FACTORY_BURN   ;
	public static String BUTTON_CONNECTION_ALL   ;
	public static String BUTTON_DISCONNECTION_ALL   ;
	public static String BUTTON_REFRESH_ALL   ;
	public static String BUTTON_REFRESH   ;
	public static String BUTTON_CONNECTION   ;
	public static String TABLE_COLUMN_START     ;
	public static String TABLE_COLUMN_LENGTH     ;
	public static String TABLE_COLUMN_SAVEFILE     ;
	public static String MESSAGE_CREATETMEP_ERROR   ;
	public static String CMD_PARAMETER_IS_NULL   ;
	public static String MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL   ;
	/**
	 * Labels for the burn-file table and burn form: sizes, target addresses, loader options, read
	 * address and length.
	 */
	public static String tableColumnFilePartition   ;
	public static String    tableColumnSizeByte;         
	public static String    tableColumnTargetBurnAddress;         
	public static String    imageFilePath;               
	public static String    startBurning;  
	public static String    chipLoaderProcedure;
	public static String    baudRate;       
	public static String    resetBoard; 
	public static String    isCheckDefaultLoader;  
	public static String    pleaseInput16BurnAddress;   
	public static String    pleaseSelectBurnFile;   
	public static String    pleaseImportLoader;    
	public static String    uploadImage;    
	public static String    burnImage;   
	public static String    saveFile; 
	public static String    flashReadAddress; 
	public static String    readLength; 
	public static String    unitByte; 
	public static String    flashPartName;  
	public static String    partitionStartAddress;
	   
	/**
	 * Input validation errors for the save path and read address and length, then size, link,
	 * device, network and file failures.
	 */
	public static String     errSavePathNoBeEmpty;         
	public static String    flashReadAddressOnlyNumber; 
	public static String    readLengthOnlyNumber;         
	public static String    readLengthGreaterZero;    
	public static String    Font_Style;       
	public static String    imageExceedsMax;       
	public static String   phyNotLink; 
	public static String   noDeviceAvailable; 
	public static String   networkException;
	public static String   fileNotFound;
	public static String   fileSpiltFailed;
    
	/**
	 * Private, so no instance can be made; the class serves only as a holder for static text.
	 */
	private Messages() {}
	/**
	 * Bundle base name. NLS turns the dots into slashes and adds .properties, so the base file is
	 * com/quanenix/burn/messages.properties on this class's class path. Being private and final,
	 * this field is not one NLS assigns; it handles public static non-final fields.
	 */
	private static final String BUNDLE_NAME = "com.quanenix.burn.messages";
	static{
		// Runs once, on the class's first use. For a locale such as zh_CN, NLS reads
		// messages_zh_CN.properties, then messages_zh.properties, then messages.properties,
		// passing over files that do not exist. A field set by a more specific file is not
		// overwritten by a later one. Fields still without a key afterwards get NLS's
		// absent-message text.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	
}
