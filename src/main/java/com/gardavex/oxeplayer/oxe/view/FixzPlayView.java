/*
 * A VideoView whose core is an IjkMediaPlayer. Options are queued as category, name and value
 * triples, and each adder uses its own category from 1 to 4. createPlayer sets every queued option
 * on each player it builds, in the order the options were added. An option added after a player is
 * built reaches only players built later.
 */
package com.gardavex.oxeplayer.oxe.view;

import android.content.Context;
import android.media.MediaPlayer;

import com.gardavex.oxeplayer.oxe.exo.player.VideoView;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class FixzPlayView extends VideoView {
    private final List<Object[]> options = new ArrayList<>();

    public FixzPlayView(Context context) {
        super(context);
    }

    public void addFormatOption(String name, Object value) {
        options.add(new Object[]{1, name, value});
    }

    public void addCodecOption(String name, Object value) {
        options.add(new Object[]{2, name, value});
    }

    public void addSwsOption(String name, Object value) {
        options.add(new Object[]{3, name, value});
    }

    public void addPlayerOption(String name, Object value) {
        options.add(new Object[]{4, name, value});
    }

    @Override
    protected MediaPlayer createPlayer() {
        IjkMediaPlayer player = new IjkMediaPlayer();
        for (Object[] option : options) {
            // Long values take the long overload and any other value is cast to String, so a value
            // must be a Long or a String.
            if (option[2] instanceof Long) {
                player.setOption((Integer) option[0], (String) option[1], (Long) option[2]);
            } else {
                player.setOption((Integer) option[0], (String) option[1], (String) option[2]);
            }
        }
        return player;
    }
}
