/*
 * Offers key generation, digesting, encryption and decryption on byte arrays. Each library class
 * and method is reached by name through ReflectUtil, using strings that StringConstants.decode
 * produces once, when the class initializes. Every call creates its own generator, digest, key or
 * cipher object, so the only shared state is the constant names. Failures from reflection or from
 * the operation itself reach the caller as Exception.
 */
package com.quanenix.platform.ui.internal;

public class Encrypter {

	private static String JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC = StringConstants
			.decode("187958449800586119358400923312987723425195653526398743365917563628800730467");
	private static String JAVAX_CRYPTO_KEY_GENERATOR = StringConstants.decode("667762555652679592407142633138705304024159091588244639608690");
	private static String JAVAX_CRYPTO_CIPHER = StringConstants.decode("2372369165658055551685175406144533500231443826");
	private static String DIGEST = StringConstants.decode("110403869045620");
	private static String JAVA_SECURITY_MESSAGE_DIGEST = StringConstants.decode("43762486840192036693690957311772906280142613827505875069398512500");
	private static String GET_INSTANCE = StringConstants.decode("124998463548682745364243301");
	private static String CIPER_ALGORITHM = StringConstants.decode("372630397927317721442788065197747300372205629031");
	private static String MD5 = StringConstants.decode("5063733");
	private static String DO_FINAL = StringConstants.decode("28269845878301036");
	private static String GET_ENCODED = StringConstants.decode("488275247111073264067940");
	private static String INIT = StringConstants.decode("1768843636");
	private static String KEY_ALGORITHM = StringConstants.decode("4277587");
    
    /**
     * Obtains a generator from the named factory, initializes it with 128, and returns its encoded
     * key bytes.
     */
    public static byte[] initKey() throws Exception {
    	Object kg = ReflectUtil.getInstance(JAVAX_CRYPTO_KEY_GENERATOR, GET_INSTANCE, KEY_ALGORITHM);
    	ReflectUtil.invoke(kg, INIT, 128);
        return (byte[]) ReflectUtil.invoke(kg, GET_ENCODED);
    }    

    /**
     * The data array is wrapped in an Object[] so that it reaches the digest method as a single
     * argument.
     */
    public static byte[] encodeMD5(byte[] data) throws Exception {
    	Object md = ReflectUtil.getInstance(JAVA_SECURITY_MESSAGE_DIGEST, GET_INSTANCE, MD5);
        return (byte[]) ReflectUtil.invoke(md, DIGEST, new Object[]{data});
    }

    /**
     * Builds a key object from the raw key bytes and KEY_ALGORITHM, initializes the named cipher
     * with it, and runs the final step once over all the data. decrypt mirrors this with mode 2,
     * so the same key bytes reverse the result.
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC, key, KEY_ALGORITHM);
    	Object ciper = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER, GET_INSTANCE, CIPER_ALGORITHM);
    	// 1 = encrypt mode
    	ReflectUtil.invoke(ciper, INIT, 1, k);
        return (byte[]) ReflectUtil.invoke(ciper, DO_FINAL, new Object[]{data});
    }    

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC, key, KEY_ALGORITHM);
    	Object ciper = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER, GET_INSTANCE, CIPER_ALGORITHM);
    	// 2 = decrypt mode
    	ReflectUtil.invoke(ciper, INIT, 2, k);
        return (byte[]) ReflectUtil.invoke(ciper, DO_FINAL, new Object[]{data});
    }

}
