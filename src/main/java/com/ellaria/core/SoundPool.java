/*
 * Keeps a static set of sound effects that are loaded only while sound is enabled and released
 * when it is turned off. init must be called first to supply the file names, which setSoundEnabled
 * later opens under the internal sounds folder. The enabled flag is also saved to Prefs on each
 * change.
 */
package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

public class SoundPool {
    private static Sound[] sounds;
    private static String[] filenames;
    private static boolean soundEnabled;

	public static void init (String[] soundFiles) {
        soundEnabled = false;
        filenames = soundFiles;
	}

    public static void setSoundEnabled (boolean enabled) {
        soundEnabled = enabled;
        Prefs.writeBoolean("soundEnabled", soundEnabled);

        if (enabled) {
            if (sounds == null) {
                // Sounds load only once, so enabling again keeps the loaded set. Array order
                // follows the file-name order, which is what playSound indexes.
                sounds = new Sound[filenames.length];
                for (int i = 0; i < sounds.length; i++) {
                    sounds[i] = Gdx.audio.newSound(Gdx.files.internal("sounds/" + filenames[i]));
                }
            }
        }
        else // releasing sound player resources that we don't need.
        {
            if (sounds != null) {
                for (int i = 0; i < sounds.length; i++) {
                    if (sounds[i] != null) {
                        sounds[i].dispose();
                        sounds[i] = null;
                    }
                }
                sounds = null;
            }
        }
    }

    public static boolean isSoundEnabled () {
        return soundEnabled;
    }

	public static void playSound (int iSound) {
		if (soundEnabled) {
            if (sounds != null) {
                // Out-of-range indexes are ignored, and so are calls made while sound is disabled
                // or not loaded.
                if ((iSound >= 0) && (iSound < sounds.length))
                    sounds[iSound].play();
            }
        }
    }

    /**
     * Releases all loaded sounds.
     */
    public static void dispose(){
        // soundEnabled is left unchanged, so after this playSound does nothing until
        // setSoundEnabled(true) reloads the sounds.
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].dispose();
                    sounds[i] = null;
                }
            }
            sounds = null;
        }
    }
}
