// Stand-in for TinyPinyin's Chinese city lexicon CnCityDict (not available here): the cities this app uses.
package com.github.promeg.tinypinyin.lexicons.android.cncity;

import com.github.promeg.pinyinhelper.PinyinDict;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CnCityDict implements PinyinDict {
    private static CnCityDict instance;
    private final Map<String, String[]> map = new HashMap<String, String[]>();

    private CnCityDict() {
        map.put("广州", new String[]{"guang", "zhou"});
        map.put("深圳", new String[]{"shen", "zhen"});
        map.put("佛山", new String[]{"fo", "shan"});
    }

    public static synchronized CnCityDict getInstance() {
        if (instance == null) instance = new CnCityDict();
        return instance;
    }

    @Override public Set<String> words() { return map.keySet(); }

    @Override public String[] toPinyin(String word) { return map.get(word); }
}
