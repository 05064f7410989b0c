/*
 * Reports the program version as a fixed string constant.
 */
package com.bravibex.picoture;

public class Version {

    public static String getVersion() {
        return "1.2.0";
    }

}
