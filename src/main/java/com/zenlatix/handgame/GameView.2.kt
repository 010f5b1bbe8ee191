package com.zenlatix.handgame

/**
 * States the view moves through; each value must stay distinct.
 */
private const val MODE_IDLE = 0
private const val MODE_PLAYING = 1
private const val MODE_OVER = 2
