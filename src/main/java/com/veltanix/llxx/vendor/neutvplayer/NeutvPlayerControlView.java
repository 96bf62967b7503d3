/*
 * Builds the player's bottom control bar in code as one horizontal row: a back label, a seek bar
 * that takes the remaining width, and a full-screen label. The three views are package-visible so
 * that NeutvPlayerVideoView can attach its own click and seek listeners.
 */
package com.veltanix.llxx.vendor.neutvplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 播放控制栏：返回、进度条、全屏切换
 */
public class NeutvPlayerControlView extends LinearLayout {

    final TextView backView;
    final SeekBar seekBar;
    final TextView fullScreenView;

    /**
     * 控制栏按钮点击；返回true表示已处理，播放器不再做默认处理
     */
    public interface ExoClickListener {
        /**
         * isPortrait is the player's orientation at the moment of the click.
         */
        boolean onClick(View v, boolean isPortrait);
    }

    public NeutvPlayerControlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The background is semi-transparent black; alpha 0x99 is 153 of 255, about 60% opaque.
        setBackgroundColor(0x99000000);
        backView = addText(context, "返回");
        seekBar = new SeekBar(context);
        // A width of 0 with weight 1 makes the seek bar fill whatever space the two labels leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        fullScreenView = addText(context, "全屏");
    }

    private TextView addText(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        // Converts 12dp to pixels. At density 2.0 this gives 24px of padding on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView);
        return textView;
    }

    /**
     * 按横竖屏显示全屏按钮文字
     */
    void setPortrait(boolean isPortrait) {
        fullScreenView.setText(isPortrait ? "全屏" : "退出全屏");
    }
}
