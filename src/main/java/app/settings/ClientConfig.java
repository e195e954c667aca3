package app.settings;

import json.parse.LedController;
import json.parse.Plugin;

import java.nio.charset.Charset;

import serialize.BrowserMode;
import serialize.Extension;
import serialize.Options;

import encoding.Encodings;

/**
 * Defaults: the shared Options and LedController singletons, the secure browser mode only, no
 * extensions or plugins, and enabled.
 */
public class ClientConfig {
    private Charset charset = Encodings.DEFAULT_CHARSET;
    private Options options = Options.getInstance();
    private LedController store = LedController.getInstance();
    private BrowserMode[] browserModes = new BrowserMode[]{BrowserMode.BrowserSecure};
    private Extension[] extensions = new Extension[]{};
    private Plugin[] plugins = new Plugin[]{};
    private boolean enabled = true;
}
