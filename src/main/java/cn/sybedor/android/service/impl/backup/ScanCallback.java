/*
 * Receives the FileDiff list a scan produced, on the scanning thread.
 */
package cn.sybedor.android.service.impl.backup;

import java.util.List;

interface ScanCallback {
    public void onScanResult(List diffs);
}
