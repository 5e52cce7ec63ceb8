// Stand-in for the RePlugin plug-in host's activity base class. With no host loading the app it
// is a plain AppCompatActivity.
package com.qihoo360.replugin.loader.a;

import android.support.v7.app.AppCompatActivity;

public class PluginAppCompatActivity extends AppCompatActivity {
}
