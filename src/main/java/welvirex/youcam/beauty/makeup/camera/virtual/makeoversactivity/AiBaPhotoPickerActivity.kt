/*
 * Lists sample photos from a downloaded consultation folder in a three-column grid and opens a
 * scan screen for the one tapped. On create, loadSamplePaths filters and sorts the folder's files,
 * buildItems wraps each absolute path in a PhotoItem, and PhotoAdapter loads each thumbnail with
 * Glide. A tap looks up the item at the holder's position and hands its path to startScanActivity.
 * That method rewrites "s.jpg" to ".jpg" and flags the photo as a sample in the intent. The back
 * button and the scan launch both act only when PermissionChecker passes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pf.common.utility.PermissionChecker
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.Arrays

class AiBaPhotoPickerActivity : BaseFragmentActivity() {
    private lateinit var backButton: View
    private lateinit var photosDisplayRecyclerView: RecyclerView
    private lateinit var photoAdapter: PhotoAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_select_photo)

        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = findViewById(R.id.btnBack)

        // The RecyclerView must be found and given its layout manager before setupAdapter assigns
        // its adapter to it.
        setupRecyclerView()
        val photoPaths = loadSamplePaths()
        setupAdapter(photoPaths)
    }

    private fun setupBackButton() {
        backButton.setOnClickListener {
            if (PermissionChecker.forActivity(this@AiBaPhotoPickerActivity).pass()) {
                finish()
            }
        }
    }

    private fun setupRecyclerView() {
        // With three columns, seven photos fill rows of 3, 3 and 1.
        val layoutManager = GridLayoutManager(this, 3)
        photosDisplayRecyclerView = findViewById(R.id.photosDisplayRecyclerView)
        // With no item animator, rebinding an item, such as on a selection change, redraws it
        // without animation.
        photosDisplayRecyclerView.itemAnimator = null
        photosDisplayRecyclerView.layoutManager = layoutManager
    }

    private fun setupAdapter(photoPaths: List<String>) {
        photoAdapter = PhotoAdapter(this, buildItems(photoPaths))
        photoAdapter.setOnTriggerListener(object : ItemEventAdapter.OnTriggerListener {
            override fun onTrigger(sender: ItemEventAdapter.BaseViewHolder): Boolean {
                // The position is read when the tap happens, so the path matches the item
                // currently shown in that holder.
                startScanActivity(this@AiBaPhotoPickerActivity, photoAdapter.getItem(sender.adapterPosition).imagePath)
                return true
            }
        })
        photosDisplayRecyclerView.adapter = photoAdapter
    }

    private fun buildItems(photoPaths: List<String>): List<PhotoAdapter.PhotoItem> {
        val photoItems: MutableList<PhotoAdapter.PhotoItem> = ArrayList()
        // Items keep the sorted order of the paths.
        for (photoPath in photoPaths) {
            photoItems.add(PhotoAdapter.PhotoItem(photoPath))
        }
        return photoItems
    }

    private fun loadSamplePaths(): List<String> {
        // Only non-empty sample thumbnails, whose names end with "s.jpg"
        val photoFiles = File(samplePhotoDir).listFiles(FilenameFilter { file, name -> file.length() > 0 && name.contains("s.jpg") }) ?: emptyArray()
        // listFiles returns null when the folder is missing or unreadable, which lists no photo;
        // sorting fixes a stable name order.
        Arrays.sort(photoFiles)

        val photoPaths: MutableList<String> = ArrayList()
        for (file in photoFiles) {
            photoPaths.add(file.absolutePath)
        }
        return photoPaths
    }

    /**
     * The adapter has one view type, PHOTO, taken from the enum values, and its items are set once
     * in init.
     */
    class PhotoAdapter(activity: Activity, items: List<PhotoAdapter.PhotoItem>) : ItemListAdapter<PhotoAdapter.PhotoItem, PhotoAdapter.PhotoViewHolder>(activity, listOf(*PhotoAdapter.ViewType.values())) {
        init {
            setItems(items)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // Activated and selected come from the same check, so both change together on every
            // bind.
            holder.itemView.isActivated = isSelectedPosition(position)
            holder.itemView.isSelected = isSelectedPosition(position)
            // The image loads after the base binding and the state flags.
            holder.bindImage(getActivity(), getItem(position))
        }

        class PhotoItem(val imagePath: String) : ItemListAdapter.ListItem

        open class PhotoViewHolder(itemView: View) : ItemEventAdapter.BaseViewHolder(itemView) {
            private val photoView: ImageView

            init {
                // The ImageView is looked up once per holder and reused on each bind.
                photoView = itemView.findViewById(R.id.samplePhoto)
            }

            open fun bindImage(activity: Activity, item: PhotoItem) {
                // ARGB_8888 decodes at four bytes per pixel; fitCenter scales the image to fit
                // inside the view and keeps its aspect ratio; DiskCacheStrategy.ALL caches both
                // the source and the transformed result.
                val requestOptions: RequestOptions = RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)

                // Glide.with(activity) ties the request to the activity's lifecycle.
                Glide.with(activity)
                        .asBitmap()
                        .load(item.imagePath)
                        .apply(requestOptions)
                        .into(photoView)
            }
        }

        enum class ViewType : ItemEventAdapter.ViewTypeFactory<PhotoViewHolder> {
            PHOTO {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PhotoViewHolder {
                    // Delegates to inflateItemView, which ignores the passed inflater.
                    return inflateItemView(inflater, parent)
                }

                fun inflateItemView(inflater: LayoutInflater, parent: ViewGroup): PhotoViewHolder {
                    // attachToRoot is false because the RecyclerView attaches the item view
                    // itself.
                    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_aiba_sample_photo, parent, false)
                    return PhotoViewHolder(view)
                }
            };
        }
    }

    companion object {
        /**
         * Built once, when the companion is initialized, so later changes to the consultation
         * item's brandUrl do not change the folder. The path has the form <download
         * folder>/consultation_promotion_page/<action url>/assets/images/aiba/.
         */
        private val samplePhotoDir = (DownloadFolderHelper.getDownloadFolder()
                + "/consultation_promotion_page/"
                + ActionUrlHelper.toActionUrl((ConsultationModeUnit.getConsultationItem().brandUrl))
                + "/assets/images/aiba/")

        private fun startScanActivity(activity: Activity, path: String) {
            if (PermissionChecker.forActivity(activity).pass()) {
                val intent: Intent = Intent(activity, AiBaPhotoScanActivity::class.java)
                // replace rewrites every occurrence, so ".../look1s.jpg" becomes ".../look1.jpg",
                // a path built from the thumbnail's name.
                intent.putExtra("AI_BA_IMAGE_PATH", path.replace("s.jpg", ".jpg"))
                intent.putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
                activity.startActivity(intent)
            }
        }
    }
}
