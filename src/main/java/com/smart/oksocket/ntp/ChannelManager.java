package com.smart.oksocket.ntp;

import androidx.annotation.Keep;

/**
 * Has no members; it carries only the Keep annotation.
 */
@Keep
public class ChannelManager {
}
