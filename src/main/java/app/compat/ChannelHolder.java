/*
 * Wraps a single UnusedAppCallback, stored once at construction and never exposed.
 */
package app.compat;

import app.restrictions.UnusedAppCallback;

public class ChannelHolder
{

    private UnusedAppCallback channel;

    public ChannelHolder(UnusedAppCallback channel)
    {
        this.channel = channel;
    }
}
