package com.zenlatix.handgame

// fruit kinds (kind 4 = bomb)
private const val KIND_MANGO = 0
private const val KIND_WATERMELON = 1
private const val KIND_GUAVA = 2
private const val KIND_ORANGE = 3
/**
 * Bomb is kind 4, after fruit kinds 0 to 3.
 */
private const val KIND_BOMB = 4

private const val S_IDLE = 0
private const val S_PLAYING = 1
private const val S_OVER = 2
