package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types;

/** What a product list query asks for: the category, its order and, for collages, the layout. */
public final class ContentQuery {
    private final CategoryType categoryType;
    private final OrderType orderType;
    private final CollageLayoutType collageLayoutType;

    public ContentQuery(CategoryType categoryType, OrderType orderType, CollageLayoutType collageLayoutType) {
        this.categoryType = categoryType;
        this.orderType = orderType;
        this.collageLayoutType = collageLayoutType;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public CollageLayoutType getCollageLayoutType() {
        return collageLayoutType;
    }
}
