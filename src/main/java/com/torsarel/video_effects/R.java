package com.torsarel.video_effects;

public final class R { private R(){}; }
