/*
 * A string list whose contains ignores letter case, so "abc" matches a stored "ABC"; other lookups
 * keep ArrayList's exact matching.
 */
package net.talvalor.android.lifovebible.util;

import java.util.ArrayList;

public class StrArrayListCaseInsensitive extends ArrayList<String> {
    @Override
    public boolean contains(Object obj){

        String paramStr = (String) obj;

        for (String s : this) {
            if (paramStr.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

}
