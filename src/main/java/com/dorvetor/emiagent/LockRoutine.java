package com.dorvetor.emiagent;

import android.content.Context;

import com.dorvetor.emiagent.admin.KioskManager;

/**
 * A single way to release the lock: clears the locked restriction set and
 * lock state, any offline-unlock challenge, and hides the locker overlay.
 */
public final class LockRoutine {

    private LockRoutine() {}

    /**
     * Every release goes through here so the restrictions, lock state, challenge and overlay are
     * always cleared together.
     */
    public static void releaseLock(Context context) {
        KioskManager.setLockedRestrictions(context, false);
        KioskManager.setLocked(context, false);
        // Also clear any pending offline-unlock challenge.
        OfflineUnlock.clearChallenge(context);
        LockerOverlayActivity.hide(context);
    }
}
