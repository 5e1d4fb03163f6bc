/*
 * File helpers for existence checks, path resolution, whole-file reads, copying, deletion with
 * retries and free-space checks. Most methods report failure by returning false or null instead of
 * throwing. copy calls checkFreeSpace before writing, and isCreateNewFile calls deleteFile to
 * clear an old file first.
 */
package com.quanenix.burn.utilitily;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class FileUtils {

	//read buffer size
	public static final int BUFFER_SIZE = 1024;
	
	/**
	 * check file exists: true if it exists, false otherwise
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean isExists(String filePath) {
		if (filePath == null)
			return false;
		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Resolves a relative path against the install location when running under the Eclipse
	 * platform, or against the jar directory on the command line. Example: jar directory
	 * "/opt/tool" with "a.bin" gives "/opt/tool/a.bin" where "/" is the separator. Under the
	 * platform it returns null if the location or filePath is null; on the command line it returns
	 * filePath unchanged if the jar directory is unknown.
	 */
	public static String toAbsolutePath(String filePath){
		if(!ToolUtils.isCmdLine()){
			Location location = Platform.getInstallLocation();
			if(location != null && filePath != null){
				URL url = location.getURL();
				return url.getPath() + "/"+ filePath;
			}
		}else{
			String jarDir = JarUtility.getJarDir();
			if(jarDir != null){
				if(!jarDir.endsWith(File.separator)){
					jarDir = jarDir.concat(File.separator);
				}
				return jarDir + filePath;
			}
			return filePath;
		}
		return null;
	}

	/**
	 * Reads the file into memory in 1024-byte chunks and returns null on any I/O failure,
	 * including a missing file.
	 */
	public static byte[] readAllBytes(String filePath) {		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		InputStream inStream = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		int read = 0;
		try {
			inStream = org.apache.commons.io.FileUtils.openInputStream(new File(filePath));
			while((read = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, read);
			}			
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
			}
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
			}
		}
		
		return outStream.toByteArray();
	}
	
	/**
	 * copy the file to a new file
	 * 
	 * @param oldfile
	 * @param newFile
	 */
	public static boolean copy(IProgressMonitor uiMonitor, File oldfile, File newFile) {
		int byteread = 0;
		BufferedInputStream inStream = null;
		BufferedOutputStream fs = null;
		try {
			// A matching canonical path counts as success without copying, so the source is never
			// opened for output over itself.
			if(oldfile.getCanonicalPath().equals(newFile.getCanonicalPath()))
				return true;
			// Free space is measured on the target's parent directory and compared with the
			// source's full length.
			if (!checkFreeSpace(newFile.getParent(), oldfile.length()))
				return false;
			if (oldfile.exists()) {
				inStream = new BufferedInputStream(org.apache.commons.io.FileUtils.openInputStream(oldfile));
				fs = new BufferedOutputStream(org.apache.commons.io.FileUtils.openOutputStream(newFile));
				byte[] buffer = new byte[4096];
				// Copies in 4096-byte chunks; when a monitor is given, it is checked before each
				// chunk is written, and a cancel ends the loop.
				while ((byteread = inStream.read(buffer)) != -1) {
					if(uiMonitor != null){
						if (uiMonitor.isCanceled()){
							break;
						}
					}
					fs.write(buffer, 0, byteread);
				}
				fs.close();
				inStream.close();
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (fs != null)
					fs.close();
			} catch (IOException e) {

			}
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {

			}
		}
		return true;
	}

	public static StringBuilder readFromFile(String path) {
		StringBuilder strInfo = new StringBuilder();
		BufferedReader br = null;
		try {
			// Decodes as GBK, skips empty lines and ends each kept line with CRLF; on a missing
			// file or read error it returns whatever was read so far, which may be empty.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "GBK"));
			String item = "";
			while ((item = br.readLine()) != null) {
				if (item.length() > 0) {
					String info = item;
					strInfo.append(info + "\r\n");
				}
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}
		return strInfo;
	}
	
	public static boolean deleteFile(File file) {
		if (file == null) {
			return false;
		}

		if(!file.exists()) 
			return true;

		long startTime = System.currentTimeMillis();;
		long outTime = 5000;
		// Retries delete about once a millisecond for up to 5000 ms, so a file that cannot be
		// deleted at first gets more tries; the result comes only from whether the file still
		// exists.
		while(!file.delete() && (System.currentTimeMillis()-startTime)<outTime) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				
			}
		}

		if(file.exists()) {
			return false;
		}

		return true;
	}
	
    public static boolean checkFreeSpace(String directoryPath, long fileSize) {
    	File fileDirectory = new File(directoryPath);
    	// File.getFreeSpace returns 0 for a path that does not name a partition, so a missing
    	// directory fails any positive size; a size of 0 always passes.
    	if(fileDirectory.getFreeSpace() < fileSize){
    		return false;
    	}
		return true;
    }
    
    public static boolean isCreateNewFile(File newFile) {
    	// An existing file is removed first because createNewFile returns false when the file is
    	// already there; if that delete fails, the result is false.
    	if(newFile.exists()) {
    		FileUtils.deleteFile(newFile);
    	}
    	
    	
    	boolean isCreate = false;
    	try {
    		isCreate = newFile.createNewFile();
    	} catch (IOException e1) {
    	}
    	return isCreate;
    }
    
    
	public static ArrayList<String> readAllLines(final String filePath) {
		final ArrayList<String> result = new ArrayList<String>();
		BufferedReader bReader = null;
		InputStreamReader isReader = null;
		InputStream inStream = null;

		try {
			inStream = new FileInputStream(filePath);
			isReader = new InputStreamReader(inStream,
					System.getProperty("file.encoding"));
			bReader = new BufferedReader(isReader);
			String line = null;

			while ((line = bReader.readLine()) != null) {
				result.add(line);
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
			} catch (IOException e) {
				// A return inside finally replaces the normal result, so a failure closing any
				// reader makes the method return null even after all lines were read.
				return null;
			}

			try {
				if (isReader != null) {
					isReader.close();
				}
			} catch (IOException e) {
				return null;
			}

			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				return null;
			}
		}

		return result;
	}

	public static void checkFilePath(File file) throws IOException {

		// A missing file passes without error; only an existing directory or an unreadable file
		// throws.
		if (file.exists()) {
			if (file.isDirectory()) {

				throw new IOException("File '" + file
						+ "' exists but is a directory");
			}

			if (file.canRead() == false) {

				throw new IOException("File '" + file + "' cannot be read");
			}
		}
	}
}
