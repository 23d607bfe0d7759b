// Stand-in for TinyPinyin's PinyinDict (not available here): a user dictionary of words and their pinyin.
package com.github.promeg.pinyinhelper;

import java.util.Set;

public interface PinyinDict {
    Set<String> words();

    String[] toPinyin(String word);
}
