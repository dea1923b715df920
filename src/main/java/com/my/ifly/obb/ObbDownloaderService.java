package com.my.ifly.obb;

import com.google.android.vending.expansion.downloader.DownloaderService;

/** The app's expansion-file downloader, started and bound by IFlyActivity. */
public class ObbDownloaderService extends DownloaderService
{
}
