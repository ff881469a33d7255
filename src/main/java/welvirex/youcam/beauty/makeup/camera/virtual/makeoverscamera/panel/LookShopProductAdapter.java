/*
 * Shows the products returned for a look's SKUs as a list of brand names and images, and each row
 * opens the product page when tapped. The constructor converts the response collection into
 * ProductItem values, and the single PRODUCT view type inflates ProductViewHolder.
 * onBindViewHolder hands each holder its item and a click listener that builds the page URL from
 * the item.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter;

final class LookShopProductAdapter
  extends ItemListAdapter<LookShopProductAdapter.ProductItem, LookShopProductAdapter.ProductViewHolder>
{
  LookShopProductAdapter(Activity activity, Collection<QueryProductBySkuResponse> products)
  {
    // Every ViewType value is registered, and getItemViewType always returns PRODUCT's ordinal.
    super(activity, Arrays.asList(ViewType.values()));
    setItems(toProductItems(products));
  }
  
  private static List<ProductItem> toProductItems(Collection<QueryProductBySkuResponse> products)
  {
    List<ProductItem> list = new ArrayList<>();
    // An empty product collection yields an empty list, so the adapter shows no rows.
    if (!CollectionUtils.isEmpty(products))
    {
      for (QueryProductBySkuResponse response : products)
      {
        // Only the brand name, the image URL and the ycs URL are kept from each response.
        list.add(new ProductItem(response.brandName, response.imageUrl, response.ycsUrl));
      }
    }
    return list;
  }
  
  @Override
  public int getItemViewType(int position)
  {
    return ViewType.PRODUCT.ordinal();
  }
  
  @Override
  public void onBindViewHolder(LookShopProductAdapter.ProductViewHolder holder, int position)
  {
    super.onBindViewHolder(holder, position);
    ProductItem item = getItem(position);
    holder.bind(item, view -> openProduct(item, view));
  }
  
  private void openProduct(ProductItem item, View view)
  {
    // Nothing opens when the item has no URL or the activity fails the permission check.
    if (!TextUtils.isEmpty(item.url) && PermissionChecker.forActivity(getActivity()).pass())
    {
      // The sourceType query parameter is read from the item's own URL and passed separately,
      // while the URL that is opened gets hideTryItBtn=true appended.
      String sourceType = Uri.parse(item.url).getQueryParameter("sourceType");
      Intents.openProductPage(getActivity(), ActionUrlHelper.appendQuery(item.url, "hideTryItBtn=true"), sourceType);
    }
  }
  
  static class ProductItem
    implements ItemListAdapter.ListItem
  {
    private final String brandName;
    private final String imageUrl;
    private final String url;
    
    private ProductItem(String brandName, String imageUrl, String url)
    {
      this.brandName = brandName;
      this.imageUrl = imageUrl;
      this.url = url;
    }
  }
  
  static class ProductViewHolder
    extends ItemEventAdapter.BaseViewHolder
  {
    private final TextView brandNameText;
    private final ImageView productImage;
    
    private ProductViewHolder(View view)
    {
      super(view);
      this.productImage = ((ImageView)view.findViewById(R.id.shop_product_item_image));
      this.brandNameText = ((TextView)view.findViewById(R.id.shop_product_item_brand_name));
    }
    
    void bind(LookShopProductAdapter.ProductItem item, View.OnClickListener listener)
    {
      this.brandNameText.setText(item.brandName);
      // The image is set straight from the URL string through setImageURI.
      this.productImage.setImageURI(Uri.parse(item.imageUrl));
      this.itemView.setOnClickListener(listener);
    }
  }
  
  enum ViewType
    implements ItemEventAdapter.ViewTypeFactory<LookShopProductAdapter.ProductViewHolder>
  {
    PRODUCT;
    
    private ViewType() {}
    
    @Override
    public LookShopProductAdapter.ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
    {
      // Inflated with attachToRoot false so the RecyclerView attaches the row itself.
      return new LookShopProductAdapter.ProductViewHolder(inflater.inflate(R.layout.shop_look_cam_product_item, parent, false));
    }
  }
}
