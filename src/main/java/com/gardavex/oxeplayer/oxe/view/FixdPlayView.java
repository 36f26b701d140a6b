/*
 * A VideoView subclass that only passes the context through and adds nothing of its own.
 */
package com.gardavex.oxeplayer.oxe.view;

import android.content.Context;

import com.gardavex.oxeplayer.oxe.exo.player.VideoView;

public class FixdPlayView extends VideoView {

    public FixdPlayView(Context context) {
        super(context);
    }
}
