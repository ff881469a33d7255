// Stand-in for the maker's com.pf.ymk.template.PatternInfo: a pattern's stored info row.
package com.pf.ymk.template;

public class PatternInfo {
    private final String guid;
    private final String name;
    private final boolean paid;

    public PatternInfo(String guid, String name, boolean paid) {
        this.guid = guid;
        this.name = name;
        this.paid = paid;
    }

    public String getGuid() {
        return guid;
    }

    /** The pattern's name in several languages, as JSON for PanelDataCenter.LocaleText. */
    public String getName() {
        return name;
    }

    public boolean isPaid() {
        return paid;
    }
}
