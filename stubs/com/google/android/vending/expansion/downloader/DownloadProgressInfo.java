/*
 * Replacement for Google Play's APK-expansion downloader library, which no reachable registry
 * serves: the download's progress in bytes.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
}
