/*
 * Freezes the makeup menu's position into an immutable value through a chained Builder. The
 * builder starts every position at -1 (none) and the hierarchy at 0, the setters overwrite them,
 * and build copies them into final fields.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/**
 * Where the makeup menu stands: the menu, group and sub item positions, the hierarchy level and
 * the selected position (-1 where none).
 */
public final class MenuState {
    public final int menuPosition;
    public final int groupPosition;
    public final int subItemPosition;
    public final int hierarchy;
    public final int selectedPosition;

    /**
     * Copies the builder's fields at build time, so later changes to the builder don't reach a
     * state already built.
     */
    private MenuState(Builder builder) {
        menuPosition = builder.menuPosition;
        groupPosition = builder.groupPosition;
        subItemPosition = builder.subItemPosition;
        hierarchy = builder.hierarchy;
        selectedPosition = builder.selectedPosition;
    }

    public static final class Builder {
        private int menuPosition = -1;
        private int groupPosition = -1;
        private int subItemPosition = -1;
        /**
         * Has no initializer, so it starts at Java's int default of 0, not -1 like the positions:
         * a state built without setHierarchy reports level 0.
         */
        private int hierarchy;
        private int selectedPosition = -1;

        /**
         * Values are not checked: a negative or out-of-range position passes through as given.
         */
        public Builder setMenuPosition(int menuPosition) {
            this.menuPosition = menuPosition;
            return this;
        }

        public Builder setGroupPosition(int groupPosition) {
            this.groupPosition = groupPosition;
            return this;
        }

        public Builder setSubItemPosition(int subItemPosition) {
            this.subItemPosition = subItemPosition;
            return this;
        }

        public Builder setHierarchy(int hierarchy) {
            this.hierarchy = hierarchy;
            return this;
        }

        public Builder setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            return this;
        }

        /**
         * Each call makes a new state, so one builder can be set again and built again.
         */
        public MenuState build() {
            return new MenuState(this);
        }
    }
}
