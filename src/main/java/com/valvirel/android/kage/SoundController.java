/*
 * Manages short effects through one lazily created SoundPool and background music through one
 * MediaPlayer, keeping mute flags and volumes in the app's shared preferences. Sound objects are
 * cached in a list and own their pool ids; suspend unloads them and releases the pool but keeps
 * the list and the remembered music track, and resume reloads each sound and restarts that track.
 * Playback checks the global mute, the channel's own mute and suspended before doing anything.
 * Dialog helpers copy settings into checkboxes and seek bars and back, mapping volume to slider
 * position through a fourth-power curve.
 */
package com.valvirel.android.kage;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.valvirel.android.kage.util.FilteredLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundController {

    /** 
     * SoundPool stream limit.
     */
    private static final int MAX_STREAMS = 8;

    /**
     * Keys carry the class name as prefix so they do not collide with other entries in the
     * package-named preferences file.
     */
    private static final String PREF_KEY_PREFIX = SoundController.class.getName() + '.';
    private static final String PREF_KEY_SOUND_MUTED = PREF_KEY_PREFIX + "muted";
    private static final String PREF_KEY_FX_MUTED = PREF_KEY_PREFIX + "fxMuted";
    private static final String PREF_KEY_MUSIC_MUTED = PREF_KEY_PREFIX + "musicMuted";
    private static final String PREF_KEY_FX_VOLUME = PREF_KEY_PREFIX + "fxVolume";
    private static final String PREF_KEY_MUSIC_VOLUME = PREF_KEY_PREFIX + "musicVolume";
    private Context context;
    private SoundPool soundPoolLazy;
    private float fxVolume = 1f;
    private float musicVolume = 1f;
    private boolean muted = false;
    private boolean fxMuted = false;
    private boolean musicMuted = false;
    private boolean suspended = false;
    private List<Sound> sounds = new ArrayList<Sound>(30);
    private MediaPlayer mediaPlayer = null;
    private int currentMusicResourceId = -1;
    private AssetFileDescriptor currentMusicFD = null;
    private MusicListener musicListener = new MusicListener();
    private Runnable onMusicCompleteRunnable = null;

    /** Map used to tag sounds with objects. */
    private Map<Object, Sound> soundTagMap = new HashMap<Object, Sound>();

    /**
     * Each stored preference defaults to the field initializer, so with nothing stored the
     * controller starts unmuted at volume 1.0; the SoundPool is not created here.
     */
    public SoundController(Context context) {
        this.context = context;

        // Get preferences
        SharedPreferences preferences = context.getSharedPreferences(context.getApplicationContext()
                .getPackageName(), Context.MODE_PRIVATE);
        muted = preferences.getBoolean(PREF_KEY_SOUND_MUTED, muted);
        fxMuted = preferences.getBoolean(PREF_KEY_FX_MUTED, fxMuted);
        musicMuted = preferences.getBoolean(PREF_KEY_MUSIC_MUTED, musicMuted);
        fxVolume = preferences.getFloat(PREF_KEY_FX_VOLUME, fxVolume);
        musicVolume = preferences.getFloat(PREF_KEY_MUSIC_VOLUME, musicVolume);
    }

    /**
     * Fourth root scaled to 0..100, rounded to the nearest integer. Example: 0.0625 -> 0.5 -> 50.
     */
    public static int getVolumeValueForLinearSlider(float volume) {
        // Inverse of getVolumeValueFromLinearSlider
        return (int) Math.round(Math.sqrt(Math.sqrt(volume)) * 100.0);
    }

    /**
     * A null pool means released by suspend or clear, or not yet created.
     */
    private SoundPool getSoundPool() {
        if (soundPoolLazy == null) {
            soundPoolLazy = new SoundPool(MAX_STREAMS,
                    android.media.AudioManager.STREAM_MUSIC, 0);
        }
        return soundPoolLazy;
    }

    /**
     * Writes all five settings together and commits synchronously; each setter calls it only when
     * its value actually changes.
     */
    private void saveState() {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_KEY_SOUND_MUTED, muted);
        editor.putBoolean(PREF_KEY_MUSIC_MUTED, musicMuted);
        editor.putBoolean(PREF_KEY_FX_MUTED, fxMuted);
        editor.putFloat(PREF_KEY_FX_VOLUME, fxVolume);
        editor.putFloat(PREF_KEY_MUSIC_VOLUME, musicVolume);
        editor.commit();
    }

    public float getFxVolume() {
        return fxVolume;
    }

    /**
     * The new volume applies only to effects started afterwards, since playSound reads fxVolume on
     * each call; running streams keep their old volume.
     */
    public void setFxVolume(float volume) {
        if (fxVolume != volume) {
            fxVolume = volume;
            saveState();
        }
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    /**
     * Unlike effects, music volume is pushed to the live player at once.
     */
    public synchronized void setMusicVolume(float volume) {
        if (musicVolume != volume) {
            musicVolume = volume;
            saveState();
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(musicVolume, musicVolume);
            }
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Muting stops music but leaves running effect streams alone; new ones are only kept from
     * starting. Unmuting does not restart music.
     */
    public void setMuted(boolean muted) {
        if (this.muted != muted) {
            this.muted = muted;
            saveState();
            if (this.muted) {
                stopMusicPlayback();
            }
        }
    }

    public boolean isFxMuted() {
        return fxMuted;
    }

    public void setFxMuted(boolean muted) {
        if (muted != this.fxMuted) {
            this.fxMuted = muted;
            saveState();
        }
    }

    public void pauseFx() {
        getSoundPool().autoPause();
    }

    public void resumeFx() {
        getSoundPool().autoResume();
    }

    public boolean isMusicMuted() {
        return musicMuted;
    }

    /**
     * Unmuting restarts the remembered track from its beginning through playMusic, which still
     * does nothing while muted or suspended.
     */
    public void setMusicMuted(boolean musicMuted) {
        if (this.musicMuted != musicMuted) {
            this.musicMuted = musicMuted;
            saveState();
            if (musicMuted) {
                suspendMusic();
            } else {
                resumeMusic();
            }
        }
    }

    /**
     * Linear search by resource id over the cache, so loading the same resource twice returns the
     * same Sound and the same pool id.
     */
    public Sound loadSound(int resourceId) {
        // Try to find in cache
        for (Sound s : sounds) {
            if (s.getResourceId() == resourceId) {
                return s;
            }
        }

        int soundId = getSoundPool().load(context, resourceId, 1);
        Sound sound = new Sound(this, resourceId, soundId);
        sounds.add(sound);
        return sound;
    }

    public Sound loadSound(AssetFileDescriptor fileDescriptor) {
        // Try to find in cache
        for (Sound s : sounds) {
            // Matches on the identity of the underlying FileDescriptor object; start offset and
            // length are not compared.
            if (s.getAssetFD() != null
                    && s.getAssetFD().getFileDescriptor() == fileDescriptor.getFileDescriptor()) {
                return s;
            }
        }

        int soundId = getSoundPool().load(fileDescriptor, 1);
        Sound sound = new Sound(this, fileDescriptor, soundId);
        sounds.add(sound);
        return sound;
    }

    /** Reload a sound after it is unloaded. */
    private void reload(Sound sound) {
        int soundId;
        // Resource sounds and asset sounds need different load calls; the new id replaces the one
        // from the released pool.
        if (sound.getAssetFD() == null) {
            soundId = getSoundPool().load(context, sound.getResourceId(), 1);
        } else {
            soundId = getSoundPool().load(sound.getAssetFD(), 1);
        }
        sound.setSoundId(soundId);
    }

    int playSound(Sound sound, boolean loop, int priority) {
        // Returns 0 instead of a stream id when any of the three flags blocks playback.
        if (muted || fxMuted || suspended) {
            return 0;
        }
        // Loop -1 repeats until stopped and 0 plays once, so loop=true gives -1; both channels use
        // fxVolume and the rate is 1.0.
        return getSoundPool().play(sound.getSoundId(), fxVolume, fxVolume,
                priority, loop ? -1 : 0, 1.0f); 
    }

    void stopSound(int streamId) {
        getSoundPool().stop(streamId);
    }

    public void playMusic(int resourceId) {
        playMusic(resourceId, null);
    }

    /**
     * -1 marks no resource, which sends resumeMusic to the descriptor branch.
     */
    public void playMusic(AssetFileDescriptor assetFD) {
        playMusic(-1, assetFD);
    }

    public synchronized void playMusic(int resourceId, AssetFileDescriptor assetFD) {
        // The current track stops even when the checks below then return, so a muted call still
        // silences old music; returning there leaves the remembered track fields at the last track
        // that started.
        stopMusicPlayback();
        if (muted || musicMuted || suspended) {
            return;
        }

        if (assetFD != null) {
            // The descriptor path builds and prepares the player synchronously; on any exception
            // the half-built player is released and left null for the check below.
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
                mediaPlayer.prepare();
            } catch (Exception e) {
                FilteredLog.e("SoundController", "Failed to prepare music: " + e);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else {
            // create returns an already prepared player, or null if the resource cannot be loaded.
            mediaPlayer = MediaPlayer.create(context, resourceId);
        }

        if (mediaPlayer == null) {
            FilteredLog.e("SoundController", "Failed to load music resource");
            return;
        }
        mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(musicListener);
        mediaPlayer.start();
        mediaPlayer.setVolume(musicVolume, musicVolume);
        // Remembered only after a successful start, so a failed load keeps the previous track for
        // resumeMusic.
        currentMusicResourceId = resourceId;
        currentMusicFD = assetFD;
    }

    /**
     * stop can throw IllegalStateException in states where stopping is not allowed; the player is
     * released either way and dropped, which is what isMusicPlaying checks.
     */
    public synchronized void stopMusicPlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // Probably not started, no problem
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setOnMusicCompleteRunnable(Runnable runnable) {
        onMusicCompleteRunnable = runnable;
    }

    public boolean isMusicPlaying() {
        return mediaPlayer != null;
    }

    /**
     * Sets suspended first so play calls return early, unloads every sound while keeping the list,
     * releases the pool and stops music; the remembered track survives for resume.
     */
    public void suspend() {
        suspended = true;
        unloadAllSounds();
        if (soundPoolLazy != null) {
            soundPoolLazy.release();
            soundPoolLazy = null;
        }
        suspendMusic();
    }

    /** Unload all loaded sounds, but keep in list. */
    private void unloadAllSounds() {
        SoundPool soundPool = getSoundPool();
        // Iterates over a copy; 0 marks a sound already unloaded, so a second call such as clear
        // after suspend skips it, and every id ends at 0.
        for (Sound sound : new ArrayList<Sound>(sounds)) {
            int soundId = sound.getSoundId();
            if (soundId > 0) {
                soundPool.unload(soundId);
            }
            sound.setSoundId(0);
        }
    }

    /**
     * Removes the sound from the cache, but any tag still mapped to it in soundTagMap is kept.
     */
    public void unloadSound(Sound sound) {
        getSoundPool().unload(sound.getSoundId());
        sounds.remove(sound);
    }

    public void resume() {
        // Without a prior suspend nothing was unloaded, so nothing is reloaded twice.
        if (!suspended) {
            return;
        }

        for (Sound sound : sounds) {
            reload(sound);
        }
        // Cleared first: playMusic does nothing while suspended.
        suspended = false;
        resumeMusic();
    }

    private void suspendMusic() {
        stopMusicPlayback();
    }

    private void resumeMusic() {
        // A resource track wins over a descriptor track; either restarts from the beginning with a
        // new player.
        if (currentMusicResourceId != -1) {
            playMusic(currentMusicResourceId);
        } else if (currentMusicFD != null) {
        	playMusic(currentMusicFD);
        }
    }

    public void clear() {
        // Unlike suspend, this drops the cache and all tags and does not set suspended;
        // currentMusicResourceId and currentMusicFD are left as they are.
        unloadAllSounds();
        sounds.clear();
        if (soundPoolLazy != null) {
            soundPoolLazy.release();
            soundPoolLazy = null;
        }
        stopMusicPlayback();
        soundTagMap.clear();        
    }

    /**
     * Each tag maps to one sound; tagging again with an equal tag replaces the earlier sound.
     */
    public void tagSound(Object tag, Sound sound) {
        soundTagMap.put(tag, sound);
    }

    public void untagSound(Object tag) {
        soundTagMap.remove(tag);
    }

    public Sound getTaggedSound(Object tag) {
        return soundTagMap.get(tag);
    }
    
    /**
     * An id of 0 skips that control. Checkboxes show enabled, so they are checked when the
     * matching mute flag is false; seek bars get the fourth-root position, e.g. volume 0.0625
     * becomes 50.
     */
    public void prepareDialog(Dialog dialog, int muteCheckBoxId, int fxMuteCheckBoxId,
    		int musicMuteCheckBoxId, int fxSeekBarId, int musicSeekBarId) {
        if (muteCheckBoxId != 0) {
            CheckBox mute = (CheckBox)dialog.findViewById(muteCheckBoxId);
            mute.setChecked(!muted);
        }
        if (fxMuteCheckBoxId != 0) {
            CheckBox fxMute = (CheckBox)dialog.findViewById(fxMuteCheckBoxId);
            fxMute.setChecked(!fxMuted);
        }
        if (musicMuteCheckBoxId != 0) {
            CheckBox musicMute = (CheckBox)dialog.findViewById(musicMuteCheckBoxId);
            musicMute.setChecked(!musicMuted);
        }
        if (fxSeekBarId != 0) {
            SeekBar fxVolume = (SeekBar)dialog.findViewById(fxSeekBarId);
            fxVolume.setProgress(getVolumeValueForLinearSlider(this.fxVolume));            
        }
        if (musicSeekBarId != 0) {
            SeekBar musicVolume = (SeekBar)dialog.findViewById(musicSeekBarId);
            musicVolume.setProgress(getVolumeValueForLinearSlider(this.musicVolume));                        
        }
    }
    
    /**
     * Reverse of prepareDialog, applied through the setters so each changed value is saved and its
     * side effects run, such as stopping music when muted.
     */
    public void setFromDialog(Dialog dialog, int muteCheckBoxId, int fxMuteCheckBoxId,
    		int musicMuteCheckBoxId, int fxSeekBarId, int musicSeekBarId) {
    	if (muteCheckBoxId != 0) {
        	CheckBox mute = (CheckBox)dialog.findViewById(muteCheckBoxId);
            setMuted(! mute.isChecked());
        }
        if (fxMuteCheckBoxId != 0) {
            CheckBox fxMute = (CheckBox)dialog.findViewById(fxMuteCheckBoxId);
            setFxMuted(!fxMute.isChecked());
        }
        if (musicMuteCheckBoxId != 0) {
            CheckBox musicMute = (CheckBox)dialog.findViewById(musicMuteCheckBoxId);
            setMusicMuted(! musicMute.isChecked());
        }
        if (fxSeekBarId != 0) {
            SeekBar fx = (SeekBar)dialog.findViewById(fxSeekBarId);
            setFxVolume(getVolumeValueFromLinearSlider(fx.getProgress()));
        }
        if (musicSeekBarId != 0) {
            SeekBar music = (SeekBar)dialog.findViewById(musicSeekBarId);
            setMusicVolume(getVolumeValueFromLinearSlider(music.getProgress()));
        }    	
    }
    
    /**
     * Fourth power of progress/100: 100 gives 1.0, 50 gives 0.5^4 = 0.0625, 0 gives 0.
     */
    public static float getVolumeValueFromLinearSlider(int progress) {
        float normalizedProgress = (float)progress / 100f;
        return normalizedProgress * normalizedProgress * normalizedProgress * normalizedProgress;
    }
    
    /**
     * On natural completion the player is released and the remembered track cleared, so a later
     * resume or unmute does not replay it; the runnable runs afterwards.
     */
    private final class MusicListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopMusicPlayback();
            currentMusicResourceId = -1;
            currentMusicFD = null;
            if (onMusicCompleteRunnable != null) {
                onMusicCompleteRunnable.run();
            }                
        }
    }
}
