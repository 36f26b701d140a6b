// Stand-in for the IJK player core (native code): the platform MediaPlayer, keeping its options by "category:name".
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike IJK's class, this extends MediaPlayer and only records options.
 */
public class IjkMediaPlayer extends MediaPlayer {
    public final Map<String, Object> options = new HashMap<>();

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }
}
