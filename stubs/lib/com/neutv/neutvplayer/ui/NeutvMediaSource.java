// Plain stand-in for com.neutv.neutvplayer.ui.NeutvMediaSource (the Neutv video renderer is not served): the media
// url and the title the player shows.
package com.neutv.neutvplayer.ui;

public class NeutvMediaSource {

    private final String url;
    private String displayName;

    public NeutvMediaSource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** 播放器上显示的名称 */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
