/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model;

public class VariableType {
    /**
     * Packs the four characters of a type code into one value, the first in the highest byte.
     */
    public static long varTypeFromFourCC(String _fourCC) {
        long type = 0;
        for (int _c = 0; _c < 4; _c++) {
            type = (type << 8) | (_fourCC.charAt(_c) & 0xff);
        }
        return type;
    }
}
