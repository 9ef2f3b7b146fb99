/*
 * Stands in for the host platform: the component's argument map, which the components only pass
 * through.
 */
package com.hisun.hilib;

import java.util.HashMap;

public class HiATLParam extends HashMap<String, String> {
}
