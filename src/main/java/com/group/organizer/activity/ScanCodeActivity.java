package com.group.organizer.activity;

import com.king.zxing.CaptureActivity;

/**
 * Scans a QR code with the camera. zxing-lite's CaptureActivity returns the scanned text as the "SCAN_RESULT" extra
 * with RESULT_OK.
 */
public class ScanCodeActivity extends CaptureActivity {
}
