/*
 * Stand-in for Crashlytics' NativeSessionFile (Crashlytics can't be had here): a file of a native
 * crash session that goes into a report.
 */
package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.InputStream;

interface NativeSessionFile {
    String getReportsEndpointFilename();

    InputStream getStream();

    CrashlyticsReport.FilesPayload.File asFilePayload();
}
