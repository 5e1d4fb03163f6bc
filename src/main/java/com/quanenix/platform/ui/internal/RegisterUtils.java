/*
 * Keeps per-tool licence state: a registry of accepted registration codes saved as tools.reg in
 * the platform configuration location, trial limits decoded from a tool's properties, and usage
 * statistics read from tools.stat. Registration decrypts the tool's "info" property with the
 * user's code and accepts it only when the decrypted text carries the expected marker and the
 * tool's id and version. Accepted codes are stored with the current time. Expiry checks first
 * exempt signed test builds and unlimited licences. They then either revalidate the stored code,
 * when a registration exists, or compute the remaining trial amount. The registry is loaded lazily
 * once and shared through getRegistry.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.internal.runtime.Activator;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.WorkbenchEncoding;
import org.osgi.framework.Bundle;

@SuppressWarnings( { "restriction", "deprecation" })
public class RegisterUtils {

	// Cached registry contents. They are loaded on the first getRegistry call and changed in place
	// by registerCode and clearLicense before each rewrite of the file.
	private static Properties registry = null;
	// Keeps one fractional digit. Values are rounded by formatting and then reparsing, e.g. 1.5
	// days stays "1.5" and 0.99 hours becomes "1".
	private static DecimalFormat ellapseTimeFormat = new DecimalFormat("#.#");
	
	/**
	 * @return the cached registry
	 */
	@SuppressWarnings( { "restriction", "deprecation" })
	static synchronized Properties getRegistry() {
		if (registry == null) {
			registry = initRegistry();
		}
		return registry;
	}

	@SuppressWarnings( { "restriction", "deprecation" })
	static String decrypt(String text, String password) throws Exception {
		// The key comes from Encrypter.encodeMD5 over the password bytes in the workbench default
		// encoding. The same encoding turns the decrypted bytes back into text, so both steps must
		// agree on it.
		byte[] key = Encrypter.encodeMD5(password.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		byte[] cryptData = Base64.decode(text);
		byte[] outputData = Encrypter.decrypt(cryptData, key);
		String outputStr = new String(outputData, WorkbenchEncoding.getWorkbenchDefaultEncoding());
		return outputStr;
	}

	// Returns false if decryption, hex parsing or the field checks fail, and false if the registry
	// cannot be written. It returns true only after the file has been saved.
	public static boolean registerCode(
		String tool,
		String version,
		String info,
		String code) {
		String text = "";
		try {
			text = decrypt(info, code);
			// The decrypted text is '#'-separated: a hex marker, the tool id, then the version.
			// Text with fewer fields throws an index exception, which the catch below turns into
			// false.
			String[] v = text.split("#");
			// A wrong code usually yields text whose first field is not hex, so it fails to parse,
			// or whose value differs from the constant.
			if (0x3ade68b1==Long.parseLong(v[0], 16)) {
				if (!tool.equals(v[1]) || !version.equals(v[2])) {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e1) {
			return false;
		}
		Properties reg = getRegistry();
		// The key is "tool@@version" and the value is "millis@@code". getRegisterDate reads the
		// part before "@@" and getRegisterCode reads the part after it.
		reg.put(tool + "@@" + version, System.currentTimeMillis() + "@@" + code);
		File regFile = getRegistryFile();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(regFile);
			// The whole cached registry is written over the file, so entries for other tools
			// survive only because the cache holds them all.
			reg.save(out, "");
			out.close();
			return true;
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			// Ensures the stream is closed when save throws before the explicit close.
			if (out != null) {	
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
	
	public static String getRegisterCode(ToolDescriptor tool) {
		return getRegisterCode(tool.getProperties());
	}
	
	// Looks up the entry by build.id and build.ver and returns the text after the first "@@", e.g.
	// "1700000000000@@ABC" gives "ABC".
	public static String getRegisterCode(Map<String, String> properties) {
		String id = properties.get("build.id");
		String ver = properties.get("build.ver");
		Properties reg = getRegistry();
		Object time_code = reg.get(id + "@@" + ver);
		if (time_code == null) {
			return null;
		}
		String timeCode = (String) time_code;
		// Requires a non-empty time part before the separator; otherwise there is no code to
		// return.
		if (timeCode.indexOf("@@")>0) {
			String key = timeCode.substring(timeCode.indexOf("@@") + 2);
			return key;
		} else {
			return null;
		}
	}
	
	/**
	 * @return the registry file, or null if there is no configuration location
	 */
	@SuppressWarnings( { "restriction", "deprecation" })
	private static File getRegistryFile() {
		Activator activator = Activator.getDefault();
		// Returns null when the runtime has no configuration location.
		Location localConfig = activator.getConfigurationLocation();
		if (localConfig == null) {
			return null;
		}
		// The file is named tools.reg and is placed in the directory given by the location URL's
		// path.
		File regFile = new File(localConfig.getURL().getFile(), "tools.reg");
		return regFile;
	}
	
	@SuppressWarnings( { "restriction", "deprecation" })
	private static synchronized Properties initStat() {
		FileInputStream in = null;
		try {
			File regFile = getStatFile();
			// A missing file is created empty, so the first load yields an empty Properties rather
			// than an error.
			if (regFile != null && !regFile.exists()) {
				if (!regFile.createNewFile()) {
					return null;
				}
			}
			Properties p = new Properties();
			in = new FileInputStream(regFile);
			p.load(in);
			in.close();
			return p;
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings( { "restriction", "deprecation" })
	private static File getStatFile() {
		Activator activator = Activator.getDefault();
		Location localConfig = activator.getConfigurationLocation();
		if (localConfig == null) {
			return null;
		}
		// Uses the same directory as the registry, with the file name tools.stat.
		File regFile = new File(localConfig.getURL().getFile(), "tools.stat");
		return regFile;
	}

	@SuppressWarnings( { "restriction", "deprecation" })
	private static synchronized Properties initRegistry() {
		FileInputStream in = null;
		try {
			File regFile = getRegistryFile();
			if (regFile != null && !regFile.exists()) {
				if (!regFile.createNewFile()) {
					return null;
				}
			}
			Properties p = new Properties();
			in = new FileInputStream(regFile);
			p.load(in);
			in.close();
			return p;
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	// Test builds and unlimited licences report success without storing anything. Otherwise the
	// id, version and encrypted info come from the properties.
	public static boolean registerCode(Map<String, String> properties, String code) {
		if (TestBuildUtils.isTestBuild(properties)) {
			return true;
		}
		if (isUnlimited(properties)) {
			return true;
		}
		String id = properties.get("build.id");
		String ver = properties.get("build.ver");
		String info = properties.get("info");
		return registerCode(id, ver, info, code);
	}

	// Base64-decodes lic.type and runs it through RC4 keyed with "_lic_key" plus build.time. A
	// missing build.time adds the text "null" to the key. Only the decoded text "unlimited", in
	// any case, counts.
	public static boolean isUnlimited(Map<String, String> properties) {
		String lic = properties.get("lic.type");
		String time = properties.get("build.time");
		if (lic == null) {
			return false;
		}
		try {
			RC4 r = new RC4("_lic_key" + time);
			byte[] content = r.rc4(Base64.decode(lic));
			String text = new String(content, WorkbenchEncoding.getWorkbenchDefaultEncoding());
			if (!"unlimited".equalsIgnoreCase(text)) {
				return false;
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			return false;
		}
		return true;
	}

	// Applies the same decoding as isUnlimited and returns the raw text, such as "counter:10". It
	// returns an empty string when lic.type is absent or decoding fails.
	public static String decodeLicType(Map<String, String> map) {
		String lic = map.get("lic.type");
		String time = map.get("build.time");
		if (lic == null) {
			return "";
		}
		try {
			RC4 r = new RC4("_lic_key" + time);
			byte[] content = r.rc4(Base64.decode(lic));
			String text = new String(content, WorkbenchEncoding.getWorkbenchDefaultEncoding());
			return text;
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		return "";
	}
	
	// The order matters: exemptions are checked first, and a registration then replaces the trial
	// check entirely.
	public static boolean isExpire(Map<String, String> properties) {
		if (TestBuildUtils.isTestBuild(properties)) {
			return false;
		}
		if (isUnlimited(properties)) {
			return false;
		}
			
		// Once a registration exists, expiry depends only on whether the stored code still
		// validates against the current info. A registration whose code cannot be read counts as
		// expired.
		if (getRegisterDate(properties) != null) {
			String code = getRegisterCode(properties);
			if (code != null) {
				if (isValidRegisterCode(properties, code)) {
					return false;
				}
			}
			return true;
		} else {
			// Without a registration the trial limit applies, and it has expired when nothing
			// remains.
			float remaining = getRemainingTime(properties);
			return remaining <= 0;
		}
	}
	
	// Returns null when no warning applies. Otherwise it returns one of two message texts: one for
	// an invalid stored code and one for an exhausted trial.
	public static String getExpireWarning(Map<String, String> properties) {
		String expireWarning = null;
		if (TestBuildUtils.isTestBuild(properties)) {
			return expireWarning;
		}
		if (isUnlimited(properties)) {
			return expireWarning;
		}
			
		if (getRegisterDate(properties) != null) {
			String code = getRegisterCode(properties);
			if (code != null) {
				if (!isValidRegisterCode(properties, code)) {
					expireWarning = Messages.ToolManagerDialog_58;
				}
			}
		} else {
			float remaining = getRemainingTime(properties);
			if (remaining <= 0) {
				expireWarning = Messages.ToolManagerDialog_39;
			}
		}
		return expireWarning;
	}

	/**
	 * Remaining trial amount: days for "expire", uses for "counter",
	 * hours for "ellapse".
	 */
	private static float getRemainingTime(Map<String, String> properties) {
		// tool.plugins is a ';'-separated list of bundle ids whose statistics count toward the
		// trial.
		String plugins = properties.get("tool.plugins");
		String licType = decodeLicType(properties);
		// The licence text has the form "type:value". An unknown or empty type leaves remaining at
		// 0.
		String[] v = licType.split(":");
		float remaining = 0;
		if (v[0].equals("expire")) {
			// The deadline in milliseconds minus the time from NTP.getCurrentInternetTime, divided
			// by a day. For example, a deadline 36 hours ahead gives "1.5" days.
			remaining = Float.parseFloat(ellapseTimeFormat.format((Long.parseLong(v[1]) - NTP.getCurrentInternetTime()) / (24 * 3600 * 1000.0)));
		} else if (v[0].equals("counter")) {
			// The limit minus the highest stored counter among the bundles, e.g. 10 - 3 = 7 uses
			// left.
			float seed = Long.parseLong(v[1]) - getLongStat(plugins, "counter");
			remaining = Math.round(seed);
		} else if (v[0].equals("ellapse")) {
			// The limit is in seconds. Any running session since the stored start is added to the
			// stored elapsed time. For example, 7200 - 1800 - 1800 = 3600 seconds gives 1.0 hours.
			long seconds = 0;
			long start = getLongStat(plugins, "start");
			if (start != 0) {
				seconds = (NTP.getCurrentInternetTime() - start) / 1000;
			}
			double hours = Double.parseDouble(v[1]) - getLongStat(plugins, "ellapse") - seconds;
			// Clamped so that overuse reports zero hours instead of a negative value.
			if (hours < 0) {
				hours = 0;
			}
			hours = hours / 3600.0;
			remaining = Float.parseFloat(ellapseTimeFormat.format(hours));
		}
		return remaining;
	}
	
	// Returns the largest value stored under "symbolicName@@version@@field" across the listed
	// bundles. It returns 0 when no bundle resolves, no value is stored or the stat file cannot be
	// read.
	static long getLongStat(String plugins, String field) {
		long max = 0;
		Properties stat = initStat();
		String[] ids = plugins.split(";");
		for (String p : ids) {
			String statKey = null;
			Bundle bundle = BundleUtils.getInstance().getBundle(p);
			if (bundle != null) {
				String id = bundle.getSymbolicName();
				String ver = bundle.getVersion().toString();
				statKey = id + "@@" + ver + "@@" + field;
			}
			if (stat != null && statKey != null) {
				String value = stat.getProperty(statKey);
				if (value != null) {
					long v = Long.parseLong(value);
					if (v > max) {
						max = v;
					}
				}
			}
		}
		return max;
	}
	
	// Turns the licence limit into text; an ellapse limit of 5400 seconds becomes "1.5 hours".
	public static String getUsageLimit(Map<String, String> properties) {
		String type = decodeLicType(properties);
		String[] t = type.split(":");
		if (t[0].equals("counter")) {
			return t[1] + " times";
		} else if (t[0].equals("expire")) {
			Date d = new Date(Long.parseLong(t[1]));
			return "until " + d.toLocaleString();
		} else if (t[0].equals("ellapse")) {
			String hours = ellapseTimeFormat.format(Float.parseFloat(t[1]) / 3600.0f);
			return hours + " hours";
		}
		return "";
	}
	
	public static String getRemainingTrialPeriod(ToolDescriptor tool) {
		String desc = "";
		
		Map<String, String> properties = tool.getProperties();
		if (properties != null) {
			String licType = decodeLicType(properties);
			float remain = getRemainingTime(properties);
			if (remain < 0) {
				remain = 0;
			}
			// Splits fractional days into whole days plus rounded hours, e.g. 2.5 becomes 2 days
			// and 12 hours.
			if (licType.startsWith("expire")) {
				long day = (long) remain;
				desc = day + Messages.RegisterUtils_0;
				int hour = (int) Math.round(((double) remain - day) * 24.0);
				if (hour > 0) {
					desc += " " + hour + Messages.RegisterUtils_2;
				}
			} else if (licType.startsWith("counter")) {
				desc = Math.round(remain) + Messages.RegisterUtils_1;
			} else if (licType.startsWith("ellapse")) {
				// Appends the one-decimal hour count as it is.
				desc = remain + Messages.RegisterUtils_2;
			}
		}
		return desc;
	}

	public static boolean isValidRegisterCode(ToolDescriptor tool, String code) {
		return isValidRegisterCode(tool.getProperties(), code);
	}
	
	// Runs the same checks as registerCode without storing anything. Missing properties, bad
	// Base64 or short text all end in the catch and return false.
	public static boolean isValidRegisterCode(Map<String, String> properties, String code) {
		try {
			String id = properties.get("build.id");
			String ver = properties.get("build.ver");
			String info = properties.get("info");
			String text = decrypt(info, code);
			String[] v = text.split("#");
			if (0x3ade68b1==Long.parseLong(v[0], 16)) {
				if (!id.equals(v[1]) || !ver.equals(v[2])) {
					return false;
				}
			} else {
				return false;
			}
			return true;
		} catch (Exception e1) {
			return false;
		}
	}
	
	/**
	 * Get the date of the last registration, or null if there is none.
	 */
	public static Date getRegisterDate(Map<String, String> properties) {
		String id = properties.get("build.id");
		String ver = properties.get("build.ver");
		Properties reg = getRegistry();
		String code = reg.getProperty(id + "@@" + ver);
		if (code != null) {
			String[] str = code.split("@@");
			try {
				return new Date(Long.parseLong(str[0]));
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	// Removes the tool's entry and rewrites the whole file. Afterwards getRegisterDate returns
	// null, so expiry falls back to the trial computation.
	public static void clearLicense(ToolDescriptor tool) {
		Map<String, String> properties = tool.getProperties();
		String id = properties.get("build.id");
		String ver = properties.get("build.ver");
		Properties reg = getRegistry();
		reg.remove(id + "@@" + ver);
		File regFile = getRegistryFile();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(regFile);
			reg.save(out, "");
			out.close();
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		} finally {
			if (out != null) {	
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
