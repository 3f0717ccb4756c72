// Stands in for Firebase Remote Config: values are fetched from remote_config.properties beside this class.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private Properties activated = new Properties();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Fetches the values and activates them; the task's result tells whether they changed. */
    public synchronized Task<Boolean> fetchAndActivate() {
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("remote_config.properties")) {
            if (in == null) throw new FileNotFoundException("remote_config.properties");
            Properties fetched = new Properties();
            fetched.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            boolean changed = !fetched.equals(activated);
            activated = fetched;
            return Tasks.forResult(changed);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    // "" for a key without an activated value, as the real one
    public synchronized String getString(String key) {
        return activated.getProperty(key, "");
    }
}
