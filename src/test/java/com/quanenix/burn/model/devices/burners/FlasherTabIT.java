/*
 * Builds an all-in-one image in memory and turns it into partition rows the way OneImageComposite
 * does, then burns it to NAND over serial with chip DemoFlasher. The written range is then read
 * back through Uploader, and the board is reset through Reseter. device() points the local config
 * at the chip's loader under the install folder before any burner runs, and allInOne writes the
 * layout that resolveAllinoneImage parses. The steps depend on their order: the upload reads what
 * the burn wrote, and the reset check compares log positions against the upload.
 */
package com.quanenix.burn.model.devices.burners;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.PartitionItem;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.serial.workers.CallLibBootromWorker;
import com.quanenix.burn.serial.workers.WorkerUtility;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Flasher" layout of a chip of ChipType 0x200-0x300 (DemoFlasher): the one-image tab (OneImageComposite →
 * OneImageBurner), the upload tab (UploadCompsite → Uploader) and the view's reset button (Reseter), over serial with
 * the chip's default loader, against the board stand-in.
 */
class FlasherTabIT {

	private static final int K = 1024;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		TabBoard.setUp("DemoFlasher");
	}

	@AfterAll
	static void tearDown() {
		TabBoard.tearDown();
	}

	@BeforeEach
	void clearBoard() throws Exception {
		TabBoard.clear();
		// The one-image burn and the upload both use nand.img.
		TabBoard.flash("nand");
	}

	/** The device with the loader the view sets for it. */
	private static UnknownDevice device() throws Exception {
		// The loader path is the install folder, which ends with a separator, followed by the
		// chip's loader path. Its canonical form goes into the config, with the default all-in-one
		// loader flag turned on.
		UnknownDevice device = TabBoard.device("DemoFlasher", TransferWay.Serial);
		File loader = new File(ToolUtils.getInstallPath() + device.getLoaderFilePath());
		assertTrue(loader.exists(), loader.toString());
		device.getBurnContext().getLocalConfig().setLoaderPath(loader.getCanonicalPath());
		device.getBurnContext().getLocalConfig().setDefaultAllinoneLoader(true);
		return device;
	}

	/** An "AIO1" image of two sub-images for flash 0 and 256K. */
	private Path allInOne(byte[] a, byte[] b) throws Exception {
		// The header is a 4-byte magic and a 4-byte count (8 bytes). Each entry takes 48 bytes: a
		// 32-byte zero-padded name, an int data offset, an int length and a long flash address.
		// With two entries, data starts at 8 + 96 = 104.
		int offset = 8 + 2 * 48;
		// Little-endian order applies to every int and long put after this.
		ByteBuffer aio = ByteBuffer.allocate(offset + a.length + b.length).order(ByteOrder.LITTLE_ENDIAN);
		aio.put("AIO1".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		aio.put(Arrays.copyOf("boot".getBytes(StandardCharsets.US_ASCII), 32)).putInt(offset).putInt(a.length).putLong(0);
		// The second entry's data follows the first's directly, at 104 + a.length, with flash
		// address 256K.
		aio.put(Arrays.copyOf("rootfs".getBytes(StandardCharsets.US_ASCII), 32)).putInt(offset + a.length)
				.putInt(b.length).putLong(256 * K);
		aio.put(a).put(b);
		return Files.write(dir.resolve("all.bin"), aio.array());
	}

	@Test
	void oneImageUploadAndReset() throws Exception {
		UnknownDevice device = device();
		OneImageBurner burner = TabBoard.burner(device, OneImageBurner.class);
		// 5000 bytes go at flash 0 and 100000 bytes at 256K (262144). The second range starts well
		// past the end of the first.
		byte[] a = TabBoard.pattern(5000, 1);
		byte[] b = TabBoard.pattern(100000, 2);
		String image = allInOne(a, b).toString();

		// what OneImageComposite.loadPartitionFile makes of the file
		CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner), FastbootView.getChipType(burner));
		List<PartitionItem> children = burner.getPratitionInfo().getChildren();
		// Each entry is a comma-separated line holding name, length, start and sub-image index,
		// each number parsed with convertToNumber. Empty entries and entries named "0" are
		// skipped.
		for (String entry : CallLibBootromWorker.resolveAllinoneImage(image)) {
			String[] info = entry.trim().split(",");
			if (entry.isEmpty() || "0".equals(info[0])) {
				continue;
			}
			PartitionItem item = new PartitionItem();
			item.setName(info[0]);
			item.setChecked(true);
			item.setLength(WorkerUtility.ReceiveHelper.convertToNumber(info[1]));
			item.setStart(WorkerUtility.ReceiveHelper.convertToNumber(info[2]));
			item.setInAllinone(true);
			item.setAllinoneFileIndex((int) WorkerUtility.ReceiveHelper.convertToNumber(info[3]));
			children.add(item);
		}
		// children is the burner's own partition list, so the rows added above are already in it.
		// The burner also needs the all-in-one flag and the image file.
		burner.setHasAllinone(true);
		burner.setPartitionFile(new File(image));
		assertTrue(burner.checkBeforeBurn().isOK());
		IFastbootProgressMonitor monitor = TabBoard.monitor(burner);
		burner.burn(monitor);
		TabBoard.waitForJobs();
		// No assertSuccess follows this burn. The bytes of nand.img are checked instead, with the
		// board log as the failure message.
		byte[] img = Files.readAllBytes(TabBoard.DIR.resolve("nand.img"));
		assertArrayEquals(a, Arrays.copyOf(img, a.length), TabBoard.log());
		assertArrayEquals(b, Arrays.copyOfRange(img, 256 * K, 256 * K + b.length), TabBoard.log());

		// upload: 64K from 256K into a file
		Uploader uploader = TabBoard.burner(device, Uploader.class);
		Path up = dir.resolve("up.bin");
		uploader.setPath(up.toString());
		// 0x40000 is 256K, where b was written, and 0x10000 is 64K, so the uploaded file must
		// equal the first 64K of b.
		uploader.setAddress(WorkerUtility.ReceiveHelper.convertToNumber("0x40000"));
		uploader.setLength(WorkerUtility.ReceiveHelper.convertToNumber("0x10000"));
		assertNull(uploader.checkBeforeUpload());
		monitor = TabBoard.monitor(uploader);
		uploader.upload(monitor);
		TabBoard.waitForJobs();
		TabBoard.assertSuccess(monitor);
		assertArrayEquals(Arrays.copyOf(b, 64 * K), Files.readAllBytes(up));

		// the view's reset button
		new Reseter(device.getBurnContext()).reset(monitor);
		TabBoard.waitForJobs();
		String log = TabBoard.log();
		assertTrue(log.lastIndexOf("board starts (power-on/reset)") > log.lastIndexOf("UploadFile"), log);
	}
}
