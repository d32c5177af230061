/*
 * Defers a call: the constructor captures a CastRemoteDisplayLocalService and a
 * NotificationSettings, and run passes both to the service's access$4500 on whatever thread
 * executes this Runnable.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService.NotificationSettings zzeki;
    private CastRemoteDisplayLocalService zzekf;

    zzy(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zzekf = castRemoteDisplayLocalService;
        this.zzeki = notificationSettings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$4500(this.zzekf, this.zzeki);
    }
}
