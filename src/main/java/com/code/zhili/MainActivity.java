/*
 * Starts the Qt app and hands its activity and events to the plug-in modules. onCreate passes this
 * activity to each plug-in's init, then sets PushApi's context before starting its SDK. Activity
 * results go to module, Photo and QQ, while key, resume, pause, new-intent and destroy events go
 * to module alone.
 */
package com.code.zhili;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import org.qtproject.qt5.android.bindings.QtActivity;

import fm.fmfilereader.FileReader;
import fm.fmim.IM;
import fm.fmim.PushApi;
import fm.fmphoto.Photo;
import fm.fmqq.QQ;
import fm.fmqrdecoder.QRDecoder;
import fm.fmsysapi.module;

/**
 * The app's start: the Qt activity that links the plug-ins to this activity.
 */
public class MainActivity extends QtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Qt activity is created before any plug-in receives it.
        super.onCreate(savedInstanceState);
        module.init(this);
        FileReader.init(this);
        IM.init(this);
        Photo.init(this);
        QQ.init(this);
        QRDecoder.init(this);
        // The static context has to be set before initSDK runs on the new PushApi instance.
        PushApi.context = this;
        new PushApi().initSDK();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        module.onActivityResult(requestCode, resultCode, data);
        Photo.onActivityResult(requestCode, resultCode, data);
        QQ.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // module sees each key first, and only a key it does not consume reaches the Qt activity.
        return module.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        module.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        module.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        module.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // module is torn down before the Qt activity, the reverse of the order in onCreate.
        module.destroy();
        super.onDestroy();
    }
}
