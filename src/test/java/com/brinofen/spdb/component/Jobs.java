package com.brinofen.spdb.component;

import com.brinofen.hilib.HiATLParam;

/** Builds a component's arguments as the platform hands them on. */
final class Jobs {

	static HiATLParam args(String... namesAndValues) {
		HiATLParam args = new HiATLParam();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			args.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return args;
	}
}
