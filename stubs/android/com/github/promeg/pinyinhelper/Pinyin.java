// Stand-in for TinyPinyin's Pinyin entry point (not available here): init stores the configured dictionaries.
package com.github.promeg.pinyinhelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Pinyin {
    static List<PinyinDict> dicts = Collections.emptyList();

    private Pinyin() {}

    public static void init(Config config) {
        dicts = config == null ? Collections.<PinyinDict>emptyList() : Collections.unmodifiableList(new ArrayList<PinyinDict>(config.dicts));
    }

    public static Config newConfig() { return new Config(); }

    public static final class Config {
        final List<PinyinDict> dicts = new ArrayList<PinyinDict>();

        Config() {}

        public Config with(PinyinDict dict) {
            if (dict != null) dicts.add(dict);
            return this;
        }
    }
}
