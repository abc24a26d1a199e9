/*
 * An Android service with no behaviour of its own; onBind returns null, so bindService clients get
 * no binder.
 */
package com.example.android.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class DownloadService extends Service
{


    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
