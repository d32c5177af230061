// Stand-in for the Cast library's CastRemoteDisplayLocalService (not served) so zzaa/zzy compile.
package com.google.android.gms.cast;

public class CastRemoteDisplayLocalService {
    public static class NotificationSettings {
    }

    void zzdn(String message) {
    }

    static void access$4500(CastRemoteDisplayLocalService service, NotificationSettings settings) {
    }

    static void access$5400(CastRemoteDisplayLocalService service, Object unused) {
    }
}
