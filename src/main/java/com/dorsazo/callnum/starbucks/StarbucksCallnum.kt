package com.dorsazo.callnum.starbucks

/**
 * Other code names the default implementation through this one alias.
 */
typealias DefaultCallnum = StarbucksCallnum
