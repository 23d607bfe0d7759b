// Stand-in for the pinyinlistlib city list library's (obfuscated) city entry class b.a (not available here):
// a serializable holder of a city name.
package com.requiem.pinyinlistlib.b;

import java.io.Serializable;

public class a implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;

    public void a(String name) { this.name = name; }

    public String a() { return name; }
}
