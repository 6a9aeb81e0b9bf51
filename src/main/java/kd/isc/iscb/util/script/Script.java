/*
 * Parses JSON text into maps, lists and values through Json.toObject, returning null for null
 * text.
 */
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.misc.Json;

public class Script {

    public static Object parseJson(String text) {
        return Json.toObject(text);
    }
}
