/*
 * A single shared instance holds unsaved partition table text and eMMC partition table text, each
 * with the file it came from. A non-null content marks pending work. promptToSave checks for
 * pending work, asks for confirmation, and writes through a save dialog. It then clears that
 * content and path pair whether the user saved, declined, or the write failed. The plug-in
 * activator calls promptToSave(false) before the workbench shuts down.
 */
package org.quanenix.preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchEncoding;

public class BurnState {
	public static final BurnState INSTANCE = new BurnState();
	private BurnState() {
	}

	/**
	 * Here this path only sets where the save dialog starts for the partition table.
	 */
	private File partitionPath;
	private String partitionContent;
	private File emmcParitionPath;
	private String emmcPartitionContent;

	public String getPartionContent() {
		return partitionContent;
	}

	public void setPartitionContent(String partionContent) {
		this.partitionContent = partionContent;
	}

	public String getEmmcPartitionContent() {
		return emmcPartitionContent;
	}

	public void setEmmcPartitionContent(String emmcPartitionContent) {
		this.emmcPartitionContent = emmcPartitionContent;
	}

	public void clear() {
		clearEmmcPartition();
		clearPartition();
	}

	public void clearEmmcPartition() {
		setEmmcParitionPath(null);
		setEmmcPartitionContent(null);
	}

	public void clearPartition() {
		setPartitionContent(null);
		setPartitionPath(null);
	}

	/**
	 * Only the content decides whether work is pending; a path set without content does not
	 * trigger a prompt.
	 */
	public boolean needToSave() {
		if (getPartionContent() == null && getEmmcPartitionContent() == null) {
			return false;
		}
		return true;
	}

	/**
	 * The result is 0 on every path, including when nothing is pending and when a write fails.
	 */
	public int promptToSave(boolean canCancel) {
		int open = 0;
		if (!needToSave()) {
            return open;
        }
		// Needs an active workbench window; its shell is the parent of both confirm dialogs and
		// the error dialog.
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Shell shell = activeWorkbenchWindow.getShell();
		try {
			if (getPartionContent() != null) {
				boolean openConfirm = MessageDialog.openConfirm(shell, "BurnTool", Messages.Burn_Whether_to_save_partitions);
				if(openConfirm) {
					savePartitionTable(getPartitionPath(), getPartionContent());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "BurnTool", e.getMessage());
		} finally{
			// The finally clears the path and content even when the user declines or the write
			// throws, so each table is offered only once.
			clearPartition();
		}
		try {
			if (getEmmcPartitionContent() != null) {
				boolean openConfirm = MessageDialog.openConfirm(shell, "BurnTool", Messages.Burn_Whether_to_save_emmc_partitions);
				if(openConfirm) {
					savePartitionTable(getEmmcParitionPath(), getEmmcPartitionContent());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "BurnTool", e.getMessage());
			return open;
		} finally{
			// Same for the eMMC pair. The return inside the catch still runs this finally before
			// leaving.
			clearEmmcPartition();
		}
		return open;
	}

	/**
	 * Opens a save dialog that starts at the given file's canonical path and is limited to *.xml.
	 * It writes the content to the chosen file in the workbench default encoding. Cancelling the
	 * dialog writes nothing.
	 */
	protected void savePartitionTable(File file, String content) throws IOException{
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		 FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
		if(file != null) {
			fileDialog.setFilterPath(file.getCanonicalPath());
		}
		fileDialog.setFilterExtensions(new String[] { "*.xml"});
		 String open = fileDialog.open();
		 if(open != null) {
			 File file2 = new File(open);
			 FileOutputStream writer = null;
			 try {
				 writer = new FileOutputStream(file2);
				 // A write failure is rethrown to promptToSave, which shows it in an error dialog;
				 // an error while closing is ignored.
				 writer.write(content.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			 }catch(IOException e) {
				 throw e;
			 }finally {
				 if(writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				 }
			 }
		 }
	}

	public  File getPartitionPath() {
		return partitionPath;
	}

	public void setPartitionPath(File partitionPath) {
		this.partitionPath = partitionPath;
	}

	public File getEmmcParitionPath() {
		return emmcParitionPath;
	}

	public void setEmmcParitionPath(File emmcParitionPath) {
		this.emmcParitionPath = emmcParitionPath;
	}

}
