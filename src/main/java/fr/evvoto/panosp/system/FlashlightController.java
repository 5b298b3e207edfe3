/*
 * Controls the torch on the first camera that has a flash and is back-facing or reports no facing.
 * Its state comes from a TorchCallback that is registered once CAMERA permission is granted and
 * such a camera is found. Because enabled changes only through that callback, toggle requests the
 * opposite of the last reported state. isEnabled may lag behind a toggle that was just accepted.
 * The constructor, isAvailable and toggle all rerun refreshHardware, so a permission granted later
 * is picked up. close unregisters the callback.
 */
package fr.evvoto.panosp.system;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public final class FlashlightController {

    private final Context context;
    private final CameraManager cameraManager;
    /**
     * Reacts only to events for the chosen camera; an event for any other camera id is ignored.
     */
    private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String changedCameraId, boolean enabledState) {
            if (cameraId != null && cameraId.equals(changedCameraId)) {
                available = true;
                enabled = enabledState;
            }
        }

        @Override
        public void onTorchModeUnavailable(String changedCameraId) {
            if (cameraId != null && cameraId.equals(changedCameraId)) {
                available = false;
                enabled = false;
            }
        }
    };
    /**
     * Found once and then kept; the search is not repeated after a camera has been chosen.
     */
    private String cameraId;
    private boolean available;
    /**
     * Stays false until the first callback reports a torch state.
     */
    private boolean enabled;
    private boolean callbackRegistered;

    public FlashlightController(Context context) {
        this.context = context.getApplicationContext();
        this.cameraManager = this.context.getSystemService(CameraManager.class);
        refreshHardware();
    }

    public boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAvailable() {
        refreshHardware();
        return available;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True means setTorchMode accepted the request; the new state arrives later through the
     * callback.
     */
    public boolean toggle() {
        refreshHardware();
        if (!available || cameraManager == null || cameraId == null) {
            return false;
        }
        try {
            cameraManager.setTorchMode(cameraId, !enabled);
            return true;
        } catch (CameraAccessException | IllegalArgumentException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Errors from unregistering are swallowed, and the flag is cleared so a later refresh can
     * register again.
     */
    public void close() {
        if (cameraManager != null && callbackRegistered) {
            try {
                cameraManager.unregisterTorchCallback(torchCallback);
            } catch (Exception e)

            {
            }
            callbackRegistered = false;
        }
    }

    /**
     * Losing the permission marks the torch unavailable but keeps the cached camera id and any
     * callback registration. A failed registration leaves the flag false, so the next refresh
     * retries it.
     */
    private void refreshHardware() {
        if (!hasPermission() || cameraManager == null) {
            available = false;
            return;
        }

        if (cameraId == null) {
            cameraId = findFlashCamera();
        }
        available = cameraId != null;
        if (available && !callbackRegistered) {
            try {
                cameraManager.registerTorchCallback(
                    context.getMainExecutor(),
                    torchCallback
                );
                callbackRegistered = true;
            } catch (Exception e)

            {
                callbackRegistered = false;
            }
        }
    }

    /**
     * Returns the first match in the order of getCameraIdList, or null when none matches or
     * listing fails.
     */
    private String findFlashCamera() {
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics
                    = cameraManager.getCameraCharacteristics(cameraId);
                Boolean flashAvailable
                    = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer lensFacing
                    = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no lens facing is accepted, as long as it has a flash.
                if (Boolean.TRUE.equals(flashAvailable)
                    && (lensFacing == null
                    || lensFacing == CameraCharacteristics.LENS_FACING_BACK)) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException | SecurityException ignored) {
            return null;
        }
        return null;
    }
}
