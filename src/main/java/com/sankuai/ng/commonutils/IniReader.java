/*
 * Parses an INI file into a map from section name to Properties when the reader is built, then
 * answers lookups from that map. Each line is trimmed. "[name]" starts a new section, and
 * "key=value" lines that follow go into it. Blank lines, comments and keys before the first header
 * are ignored. Read errors are swallowed, keeping whatever was parsed up to that point.
 */
package com.sankuai.ng.commonutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class IniReader {

    private HashMap sections = new HashMap();

    /**
     * The section that receives key lines. A repeated header replaces the earlier section's
     * Properties.
     */
    private Properties current = null;

    public IniReader(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                parseLine(line);
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void parseLine(String line) {
        line = line.trim();

        if (line.matches("\\[.*\\]")) {
            String section = line.replaceFirst("\\[(.*)\\]", "$1");// find [section]
            current = new Properties();
            sections.put(section, current);
        } else if (line.matches(".+=.*") && current != null) {// find key=value
            // Splits at the first '=' without trimming either side. For example, "url=a=b" gives
            // key "url" and value "a=b", while "a = b" gives key "a " and value " b".
            int i = line.indexOf('=');
            String name = line.substring(0, i);
            String value = line.substring(i + 1);
            current.setProperty(name, value);
        }
    }

    public boolean containsKey(String section, String key) {
        if (!sections.containsKey(section)) {
            return false;
        } else {
            Properties propSection = (Properties) sections.get(section);
            return propSection.containsKey(key);
        }
    }

    /**
     * Returns null when either the section or the key is missing.
     */
    public String getValue(String section, String key) {
        if (!sections.containsKey(section)) {
            return null;
        } else {
            Properties propSection = (Properties) sections.get(section);
            return propSection.getProperty(key);
        }
    }
}
