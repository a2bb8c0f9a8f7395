package com.syvitra.framework.common.util;

public abstract class MaskUtil
{
    /**
     * Strings of at most nonmaskLength characters come back unchanged. For example, ("123456", 2,
     * '*', true) gives "****56", and with false gives "12****".
     */
    public static String mask(String s, int nonmaskLength, char maskChar, boolean isMaskLast) {
        if (s != null && s.length() > nonmaskLength) {
            char[] c = s.toCharArray();

            // keep the first nonmaskLength characters when 'isMaskLast' is false, else keep the last nonmaskLength

            for (int i=(isMaskLast?0:nonmaskLength), j=i+c.length-nonmaskLength; i<j; i++) {
                c[i] = maskChar;
            }

            return new String(c);
        }
        return s;
    }
}
