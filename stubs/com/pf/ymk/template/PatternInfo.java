// Stand-in for the maker's com.pf.ymk.template.PatternInfo: a pattern's stored info row.
package com.pf.ymk.template;

public class PatternInfo {
    private final String guid;
    private final boolean paid;

    public PatternInfo(String guid, boolean paid) {
        this.guid = guid;
        this.paid = paid;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isPaid() {
        return paid;
    }
}
