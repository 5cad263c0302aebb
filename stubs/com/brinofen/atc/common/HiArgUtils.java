// Stand-in for the transaction platform's argument helper (the platform is not available here).
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {

	/** The argument's value; a HiException when it is missing or empty. */
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || value.length() == 0) {
			throw new HiException("215110", name);
		}
		return value;
	}
}
