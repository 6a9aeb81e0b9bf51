/*
 * Stand-in for the product's own cipher of the values in iscb/poa.properties. It decodes nothing:
 * each value is returned as given, so poa.properties holds plain placeholders.
 */
package kd.isc.iscb.util.misc;

public class Cipher {

    public static String decrypt(String value) {
        return value;
    }
}
