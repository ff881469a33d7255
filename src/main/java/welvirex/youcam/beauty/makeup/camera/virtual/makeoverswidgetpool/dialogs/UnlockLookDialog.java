/*
 * Shows a dialog fragment with a horizontal strip of look thumbnails and a series name, closed by
 * its OK button. onCreateView inflates the layout and reads image URIs and names from the
 * MakeupItemMetadata held by Globals. onActivityCreated then adds a DownloadGridLayout to the
 * scroll view, starts the image downloads and fills in the series text. Each thumbnail is fetched
 * as a file through Glide and added to the grid when its download finishes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.utility.ActivityUtils;

import java.io.File;
import java.net.URI;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseDialogFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.DownloadGridItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview.DownloadGridLayout;

public class UnlockLookDialog extends BaseDialogFragment {

    private HorizontalScrollView scrollView;
    private View okButton;
    private TextView seriesText;
    private MakeupItemMetadata metadata;
    private List<URI> imageUris;
    private List<String> imageNames;
    DownloadGridLayout lookGrid ;
    private String seriesName;

    /**
     * Must be called before onActivityCreated runs, because the value is copied into the text view
     * only there.
     */
    public UnlockLookDialog setSeriesName(String seriesName) {
        this.seriesName = seriesName;
        return this;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.congratulation_unlock_look_dialog, container);
        scrollView = (HorizontalScrollView)rootView.findViewById(R.id.LockLooksScrollView);
        metadata = Globals.getInstance().getMakeupItemMetadata();
        // The URI and name lists are used in parallel: the name at an index labels the image at
        // the same index.
        imageUris = metadata.getImageUris();
        imageNames = metadata.getImageNames();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lookGrid = new DownloadGridLayout(getActivity(), DownloadGridItem.LayoutType.LOOK);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        scrollView.addView(lookGrid,  params);
        loadImages();

        seriesText = (TextView)rootView.findViewById(R.id.series_for_unlock);
        seriesText.setText(seriesName);
        okButton = rootView.findViewById(R.id.OKBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    public void loadImages() {
        // Nothing is loaded when the host activity is no longer alive.
        if(! ActivityUtils.isAlive(getActivity())) {
            return;
        }

        for (int i = 0; i < imageUris.size(); i ++){
            final int position = i;
            Glide.with(getActivity()).asFile()
                    .load(imageUris.get(i).toString())
                    .into(new SimpleTarget<File>() {

                        @Override
                        public void onResourceReady(File resource, Transition<? super File> glideAnimation) {
                            String fullPath = resource.getPath();
                            // fileName keeps the leading slash: for a path ending in
                            // /cache/abc.jpg it is /abc.jpg, which is then searched for in each
                            // URI string to find the matching name, falling back to the request's
                            // own position.
                            String fileName = fullPath.substring(fullPath.lastIndexOf("/"));
                            // The source entry is known from the request that started this download
                            int index = position;
                            for(int i = 0; i < imageUris.size(); i++) {
                                if(imageUris.get(i).toString().contains(fileName)){
                                    index = i;
                                    break;
                                }
                            }
                            // Thumbnails join the grid in the order their downloads finish, which
                            // can differ from the list order.
                            if(scrollView != null) {
                                lookGrid.addItem(330, 400, fullPath, imageNames.get(index), true);
                            }
                        }
                    });
        }
    }
}
