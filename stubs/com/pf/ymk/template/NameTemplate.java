// Stand-in for the maker's com.pf.ymk.template.NameTemplate: the (localized) name of a look.
package com.pf.ymk.template;

public class NameTemplate {
    private String name = "";

    public NameTemplate() {
    }

    public NameTemplate(NameTemplate other) {
        if (other != null) {
            name = other.name;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    @Override
    public String toString() {
        return name;
    }
}
