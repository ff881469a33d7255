// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.items.IHeader; support-library flavour, not
// served): marks an item as a section header.
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.FlexibleViewHolder;

public interface IHeader<VH extends FlexibleViewHolder> extends IFlexible<VH> {
}
