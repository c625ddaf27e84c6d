package com.gallenix.pjmilenia;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's record of the app's binds (registered in robolectric.properties). Robolectric adds
 * a bound intent to its started services, but Android starts no service for a bind, so
 * ServiceHost leaves out one started intent for each intent recorded here.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class BindRecorder extends ShadowContextImpl {
    /**
     * Intent.FilterComparison compares action, data, type, component and categories but not
     * extras, so any start of the same target matches a recorded bind.
     */
    static final List<Intent.FilterComparison> BOUND = new ArrayList<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        BOUND.add(new Intent.FilterComparison(intent));
        // The bind still goes through Robolectric, so the connection gets the binder that
        // ServiceHost.bindable set.
        return super.bindService(intent, connection, flags);
    }
}
