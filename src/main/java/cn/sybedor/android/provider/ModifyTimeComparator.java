/*
 * Orders files by modify_time, newest first, because the natural comparison is negated.
 */
package cn.sybedor.android.provider;

import cn.sybedor.android.sdk.model.SybedorFile;

import java.util.Comparator;

final class ModifyTimeComparator implements Comparator {
    
    @Override
    public int compare(Object object1, Object object2) {
        return compareModifyTime((SybedorFile) object1,
                (SybedorFile) object2);
    }

    public int compareModifyTime(SybedorFile k1, SybedorFile k2) {
        int result;
        // A file lacking modify_time sorts before one that has it, and two files without it
        // compare equal.
        if (k1.modify_time != null && k2.modify_time != null) {
            result = -k1.modify_time.compareTo(k2.modify_time);
        } else if (k1.modify_time != null) {
            result = 1;
        } else if (k2.modify_time != null) {
            result = -1;
        } else {
            result = 0;
        }
        return result;
    }
    
}
