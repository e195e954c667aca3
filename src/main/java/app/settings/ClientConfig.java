/*
 * Groups the fastjson settings a client uses: charset, serializer and parser configs, serializer
 * features, serialize filters, parser features and an enabled flag.
 */
package app.settings;

import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;

import java.nio.charset.Charset;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import com.alibaba.fastjson.util.IOUtils;

/**
 * Defaults: fastjson's global SerializeConfig and ParserConfig, the BrowserSecure feature only, no
 * filters or parser features, and enabled.
 */
public class ClientConfig {
    /**
     * The charset defaults to UTF-8 through fastjson's IOUtils constant.
     */
    private Charset charset = IOUtils.UTF8;
    /**
     * These reference fastjson's shared global instances, so a change made through either field
     * affects every other user of those globals.
     */
    private SerializeConfig options = SerializeConfig.getGlobalInstance();
    private ParserConfig store = ParserConfig.getGlobalInstance();
    private SerializerFeature[] browserModes = new SerializerFeature[]{SerializerFeature.BrowserSecure};
    private SerializeFilter[] extensions = new SerializeFilter[]{};
    private Feature[] plugins = new Feature[]{};
    private boolean enabled = true;
}
