/*
 * Cached effect handle made by SoundController from a resource id or an asset descriptor; it holds
 * the SoundPool id the controller assigns and replaces, and sends play and stop back to the
 * controller.
 */
package com.valvirel.android.kage;

import android.content.res.AssetFileDescriptor;

public class Sound {

    private SoundController controller;
    private int resourceId;
    private AssetFileDescriptor assetFD;
    /**
     * Set to 0 by the controller's unload and replaced on reload.
     */
    private int soundId;
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_MUSIC = 3;

    Sound(SoundController controller, int resourceId, int soundId) {
        this.controller = controller;
        this.resourceId = resourceId;
        this.soundId = soundId;
    }

    Sound(SoundController controller, AssetFileDescriptor assetFD, int soundId) {
        this.controller = controller;
        this.assetFD = assetFD;
        this.soundId = soundId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public AssetFileDescriptor getAssetFD() {
        return assetFD;
    }

    public int getSoundId() {
        return soundId;
    }

    void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    /**
     * Returns the stream id for stop, or 0 when the controller blocks playback.
     */
    public int play() {
        return controller.playSound(this, false, PRIORITY_NORMAL);
    }

    public void stop(int streamId) {
        controller.stopSound(streamId);
    }

}
