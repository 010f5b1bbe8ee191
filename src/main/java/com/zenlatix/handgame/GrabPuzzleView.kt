package com.zenlatix.handgame

// picture ids
private const val PIC_SUN = 0
private const val PIC_HOUSE = 1
private const val PIC_FISH = 2
private const val PIC_TREE = 3
private const val PIC_STAR = 4

/**
 * Puzzle states reuse values 0 to 2 already taken by picture ids.
 */
private const val P_IDLE = 0
private const val P_PLAYING = 1
private const val P_OVER = 2
