/*
 * Starts ACRA in Application.onCreate, which runs before any activity, so later crashes are
 * reported.
 */
package com.ralvedor.fantasyvengeance;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class FantasyVengeanceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
