// Stand-in for the bank's merchant client library (not available here): signs with the merchant's
// key and verifies the pay gateway's signatures, with the keys that stubs/keys.sh makes.
package com.csii.payment.client.core;

import standin.Keys;

public class MerchantSignVerify {

	/** The plain text's SHA1withRSA signature by the merchant's key, as hex. */
	public static String merchantSignData_ABA(String plain) {
		try {
			return Keys.toHex(Keys.sign(Keys.MERCHANT, plain.getBytes("GBK")));
		} catch (Exception e) {
			throw new IllegalStateException("cannot sign with the merchant's key", e);
		}
	}

	/** True only when the hex signature verifies over the plain text with the pay gateway's key. */
	public static boolean merchantVerifyPayGate_ABA(String signature, String plain) {
		try {
			return Keys.verify(Keys.PAYGATE, plain.getBytes("GBK"), Keys.fromHex(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
