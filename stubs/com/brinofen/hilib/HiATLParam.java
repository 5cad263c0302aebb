// Stand-in for the transaction platform's component arguments (the platform is not available here).
package com.brinofen.hilib;

import java.util.HashMap;

/** A component's arguments by name; get(name) gives the value or null. */
public class HiATLParam extends HashMap<String, String> {
}
