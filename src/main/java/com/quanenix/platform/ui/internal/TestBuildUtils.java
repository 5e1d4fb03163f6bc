/*
 * Decides whether a tool's property map is a signed test build. It drops keys starting with
 * ORG_ECLIPSE_EQUINOX_P2, requires both a signature entry and a test-build flag, and then checks
 * the signature against the canonical text of the remaining entries using an embedded public key.
 * The constants are stored in the decimal form read by StringConstants.decode. They supply the
 * property keys, separators, and the class and method names that verify calls through ReflectUtil.
 */
package com.quanenix.platform.ui.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.ui.WorkbenchEncoding;

public class TestBuildUtils {

	/**
	 * Each constant is decoded once, when the class is initialized.
	 */
	private static String LINE_SEP = StringConstants.decode("3338");

	private static String SPACE_SEP = StringConstants.decode("605449");

	private static String TEST_BUILD = StringConstants.decode("549665952489735581166692");

	private static String TRUE = StringConstants.decode("1953658213");

	private static String KEY_ALGORITHM = StringConstants.decode("4477761");

	private static String SIGNATURE_ALGORITHM = StringConstants.decode("100682056017579205850321729");

	private static String SIG = StringConstants.decode("7563623");

	private static String ORG_ECLIPSE_EQUINOX_P2 = StringConstants.decode("10674491078084225838530363895422676461838320513026372142");

	private static String JAVA_SECURITY_KEY_FACTORY = StringConstants.decode("2608447482597353261333165008531386025052865138478231286393");

	private static String UPDATE = StringConstants.decode("129125580895333");

	private static String JAVA_SECURITY_SIGNATURE = StringConstants.decode("10189247978895911177082675814575726808219914844178313829");

	private static String GET_INSTANCE = StringConstants.decode("124998463548682745364243301");

	private static String INIT_VERIFY = StringConstants.decode("497885221342885790180985");

	private static String GENERATE_PUBLIC = StringConstants.decode("2097124399582798381219256713636195");

	private static String JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC = StringConstants.decode("52905600271653581246875512122309518518511744853134121544190262448053293812687565497591139");

	private static String VERIFY = StringConstants.decode("130178083284601");

	public static boolean isTestBuild(Map<String, String> originalMap) {
		// A null map, or one with no keys left after filtering, is never a test build.
		if (originalMap == null) {
			return false;
		}
		// Works on a copy, so the caller's map is never changed, and leaves out keys with the
		// excluded prefix from the signed content.
		Map<String, String> props = new HashMap<String, String>();
		Set<String> keySet = originalMap.keySet();
		if (keySet != null) {
			if (keySet.size() > 0) {
				Iterator<String> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (!key.startsWith(ORG_ECLIPSE_EQUINOX_P2)) {
						props.put(key, originalMap.get(key));
					}
				}
			}
		}
		if (props.size() == 0) {
			return false;
		}
		String sig = props.get(SIG);
		if (sig == null) {
			return false;
		} else {
			// The flag must equal TRUE, compared without regard to case; any other value or a
			// missing flag returns false.
			if (!TRUE.equalsIgnoreCase(props.get(TEST_BUILD))) {
				return false;
			} else {
				// the signature covers all properties with the signature entry blanked
				props.put(SIG, "");
				try {
					String pk = "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAK0FLREZx6nvY5LPBD7tismbO2rIeIWvCzPo9miqKAYpbmjOFhGksQbox1sS6pI2sNCaxBWHo3/OXueV+o9yYiazgzHiBQMGPP7QJ6KK3oH/g9+bsZRxEybu5kj8nQRVwxiaeklLOPrAkdBcBwCR9+EK6i93d0hPtPXWKul2he3n";
					// Builds the canonical text from the copy while its signature entry is blank,
					// so the text matches what was signed.
					String str = toString(props);
					return verify(str.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()), Base64.decode(pk), Base64.decode(sig));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					// Puts the signature back into the local copy on every exit path.
					props.put(SIG, sig);
				}
			}
		}
	}

	/**
	 * Uses reflection to build a key factory, an encoded key spec from the key bytes and a public
	 * key, and then a signature object. That object is initialized for verifying, fed the data and
	 * asked to verify the signature bytes. Any exception along the way returns false.
	 */
	public static boolean verify(byte[] data, byte[] key, byte[] sign) {
		try {
			Object k = ReflectUtil.getInstance(JAVA_SECURITY_KEY_FACTORY, GET_INSTANCE, KEY_ALGORITHM);
			Object x = ReflectUtil.newInstance(JAVA_SECURITY_SPEC_X509_ENCODED_KEY_SPEC, new Object[] {
				key
			});
			Object p = ReflectUtil.invoke(k, GENERATE_PUBLIC, x);
			Object s = ReflectUtil.getInstance(JAVA_SECURITY_SIGNATURE, GET_INSTANCE, SIGNATURE_ALGORITHM);
			ReflectUtil.invoke(s, INIT_VERIFY, p);
			ReflectUtil.invoke(s, UPDATE, new Object[] {
				data
			});
			return (Boolean) ReflectUtil.invoke(s, VERIFY, new Object[] {
				sign
			});
		} catch (Exception e) {
			return false;
		}
	}

	private static String toString(Map<String, String> props) {
		// Sorting the keys makes the text independent of the map's iteration order. Each entry is
		// written as key, SPACE_SEP, value, LINE_SEP.
		Set<String> keys = new TreeSet<String>();
		keys.addAll(props.keySet());
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			String v = props.get(k);
			sb.append(k);
			sb.append(SPACE_SEP);
			sb.append(v);
			sb.append(LINE_SEP);
		}
		return sb.toString();
	}

}
