package com.cocos.lib;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the Cocos engine's activity, which AppActivity extends. The engine is not
 * rebuilt: this activity starts no game and draws nothing.
 */
public class CocosActivity extends AppCompatActivity {
}
