// Stand-in for the TV vendor's SDK (tvapi, not on any registry): only the members PlayerImpl calls.
package com.telteren.android.tvapi.common;

import core.errors.FixedMessageException;
import source.InputSourceType;

/** The TV service: this box shows its own content, so the current input source is its storage. */
public class TvManager {
    private static final TvManager instance = new TvManager();

    public static TvManager getInstance() {
        return instance;
    }

    public InputSourceType getCurrentInputSource() throws FixedMessageException {
        return InputSourceType.E_INPUT_SOURCE_STORAGE;
    }
}
