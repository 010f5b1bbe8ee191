package com.zenlatix.handgame

// state machine
private const val SM_IDLE = 0
private const val SM_PLAYING = 1
private const val SM_OVER = 2

// object kinds
private const val O_VASE = 0
private const val O_ICE = 1
private const val O_GOLD = 2
