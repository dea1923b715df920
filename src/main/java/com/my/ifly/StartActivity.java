package com.my.ifly;

import com.unity3d.player.UnityPlayerActivity;

/** The game's activity: the Unity player runs the game. */
public class StartActivity extends UnityPlayerActivity
{
}
