package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop;

import com.perfectcorp.model.Model;

/** An item of the shop event as the server lists it: a makeup collection and where it is promoted. */
public class ShopItem extends Model {
    private String guid;
    private String promotionPlace;

    public String getGuid() {
        return guid;
    }

    /** The value of a PromotionPlace, or null when the item is not promoted in a looks tab. */
    public String getPromotionPlace() {
        return promotionPlace;
    }

    /** The looks tab that a promoted collection shows in. */
    public enum PromotionPlace {
        PROMOTE_NATURAL("promote_natural"),
        PROMOTE_COSTUME("promote_costume");

        private final String value;

        PromotionPlace(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
