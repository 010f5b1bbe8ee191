package com.zenlatix.handgame

/**
 * Four states here, one more than the other views use.
 */
private const val JR_IDLE = 0
private const val JR_CAL = 1
private const val JR_PLAYING = 2
private const val JR_OVER = 3
