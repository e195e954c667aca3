package com.smart.oksocket.ntp;

import annotation.Keep2;

/**
 * Has no members; it carries only the Keep2 annotation.
 */
@Keep2
public class ChannelManager {
}
