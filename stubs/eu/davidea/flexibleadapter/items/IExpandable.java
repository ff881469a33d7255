// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.items.IExpandable; support-library flavour, not
// served): an item whose sub items the adapter shows below it while it is expanded.
package eu.davidea.flexibleadapter.items;

import java.util.List;

import eu.davidea.viewholders.ExpandableViewHolder;

public interface IExpandable<VH extends ExpandableViewHolder, S extends IFlexible> extends IFlexible<VH> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    int getExpansionLevel();

    List<S> getSubItems();
}
