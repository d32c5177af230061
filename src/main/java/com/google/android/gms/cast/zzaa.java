/*
 * Completion callback for a Void task: it logs through the service's zzdn whether stopping the
 * remote display succeeded, then passes null to the service's access$5400.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService zzekf;

    zzaa(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.zzekf = castRemoteDisplayLocalService;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            this.zzekf.zzdn("remote display stopped");
        } else {
            this.zzekf.zzdn("Unable to stop the remote display, result unsuccessful");
        }
        // This runs after either log message, so a failed stop still reaches this call.
        CastRemoteDisplayLocalService.access$5400(this.zzekf, null);
    }
}
