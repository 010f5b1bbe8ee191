package com.zenlatix.handgame

// ingredient ids
private const val F_BUN_B = 0
private const val F_PATTY = 1
private const val F_CHEESE = 2
private const val F_LETTUCE = 3
private const val F_TOMATO = 4
private const val F_BUN_T = 5

/**
 * Game states overlap ingredient ids 0 to 2, so keep them apart.
 */
private const val M_IDLE = 0
private const val M_PLAYING = 1
private const val M_OVER = 2
