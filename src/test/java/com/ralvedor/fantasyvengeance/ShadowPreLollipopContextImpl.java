/*
 * Replaces Robolectric's ContextImpl shadow so that service intents are checked only for apps that
 * target Lollipop or later. For earlier targets the check is skipped, and C2DM's implicit intents
 * can start.
 */
package com.ralvedor.fantasyvengeance;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android lets an app that targets an SDK before Lollipop, as this one does,
 * start a service with an implicit intent (C2DM's REGISTER and UNREGISTER); Robolectric always refuses it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowPreLollipopContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // The check reads the running app's own targetSdkVersion, so raising that target brings
        // back Robolectric's refusal.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
