/*
 * Plays a single stream: the "name" extra becomes the screen title, the "url" extra is parsed into
 * the VideoView's source, and playback starts as soon as the screen is created.
 */
package com.melnerex.iptv.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.melnerex.iptv.R;

/**
 * Plays the channel given by the "name" and "url" extras.
 */
public class ViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        setTitle(getIntent().getStringExtra("name"));
        VideoView video = findViewById(R.id.video);
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        video.start();
    }
}
