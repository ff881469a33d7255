/*
 * Shows the outcome of an AI beauty-advisor analysis: the customer's photo, a watermark and a grid
 * of similar looks built from the cached recommendation response. onCreate finds and fills the
 * views, then builds the look list on an io thread. Back on the main thread, the list goes to a
 * new adapter that is attached to the grid, and position 1 is preselected. Tapping any position
 * other than 0 selects it and opens a try-on screen for that look's id. The grid's span lookup
 * reads the adapter field, which is assigned only when the data arrives.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.adapter.AiResultPageAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import widget.PfImageView
import java.io.File
import java.util.concurrent.Callable

class AiBaResultPageActivity : BaseFragmentActivity() {
    private lateinit var aiResultPageAdapter: AiResultPageAdapter
    private lateinit var backButton: View
    private lateinit var userPhoto: PfImageView
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var similarResultRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_result_page)
        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = findViewById(R.id.btnBack)
        userPhoto = findViewById(R.id.userPhoto)
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)

        loadUserPhoto()
        updateWatermark()
        setupRecyclerView()
        // Building runs on Schedulers.io and the result comes back on the main thread, where
        // creating the adapter touches views. An error is only logged, and the grid then gets no
        // adapter.
        addDisposable(
            prepareData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<List<AiResultPageAdapter.ResultItem>> { aiBALooks ->
                        Log.debug(TAG, "prepare data success: $aiBALooks")
                        // The adapter is created even for an empty list, which is what the
                        // callable returns when the cache holds its empty response.
                        aiBALooks?.run {
                            createAdapter(this)
                            // Selection must come after createAdapter, because that call assigns
                            // the field selectDefaultItem uses.
                            selectDefaultItem()
                        }
                    },
                    ErrorConsumer()
                )
        )
    }

    private fun setupBackButton() {
        backButton.setOnClickListener {
            // Closing is gated on the permission check; when it does not pass, the tap leaves the
            // screen open.
            if (PermissionChecker.forActivity(this).pass()) {
                finish()
            }
        }
    }

    private fun loadUserPhoto() {
        // If the path extra is missing or empty, or names a file that does not exist, the photo
        // view keeps whatever the layout gives it.
        intent?.getStringExtra("AI_BA_AVATAR_IMAGE_PATH")?.takeIf { it.isNotEmpty() }?.let { path ->
            val imageFile = File(path)
            if (imageFile.exists()) {
                userPhoto.setImageURI(Uri.fromFile(imageFile))
            }
        }
    }

    private fun updateWatermark() {
        val iconLink: String = QuickLaunchPreferenceHelper.QuickLaunchFlags.getIconLink()
        // Exactly one watermark ends up visible. A non-empty icon link is loaded into the brand
        // image, and a null or empty link shows the default watermark instead.
        if (!TextUtils.isEmpty(iconLink)) {
            brandWatermark.setImageURI(Uri.parse(iconLink))
            brandWatermark.setVisibility(View.VISIBLE)
            defaultWatermark.setVisibility(View.GONE)
        } else {
            brandWatermark.setVisibility(View.GONE)
            defaultWatermark.setVisibility(View.VISIBLE)
        }
    }

    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(this, 3)
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                // There are three columns. Similar-look items take one span each, so they fill
                // rows three at a time, and every other view type takes all three spans, a whole
                // row.
                return if (aiResultPageAdapter.getItemViewType(i) == AiResultPageAdapter.ViewType.SIMILAR_LOOK.ordinal) 1 else 3
            }
        })
        similarResultRecyclerView = findViewById(R.id.similarResultRecyclerView)
        // With no item animator, selection changes redraw items without the default change
        // animation.
        similarResultRecyclerView.setItemAnimator(null)
        similarResultRecyclerView.setLayoutManager(gridLayoutManager)
    }

    private fun createAdapter(similarLooks: List<AiResultPageAdapter.ResultItem>) {
        aiResultPageAdapter = AiResultPageAdapter(this, similarLooks)
        aiResultPageAdapter.setOnTriggerListener(object : ItemEventAdapter.OnTriggerListener {
            override fun onTrigger(sender: ItemEventAdapter.BaseViewHolder): Boolean {
                // Position 0 never becomes selected and never starts a try-on. Taps on it are
                // still reported as handled, because true is returned either way.
                if (sender.getAdapterPosition() != 0) {
                    aiResultPageAdapter.setSelectedPosition(sender.getAdapterPosition())
                    tryLook(aiResultPageAdapter.getItem(sender.getAdapterPosition()).similarLook.lookId)
                }
                return true
            }
        })
        similarResultRecyclerView.setAdapter(aiResultPageAdapter)
    }

    /** A picked look is tried on the photo: a sample photo on the AI edit screen, the customer's own on the try-look camera. */
    private fun tryLook(lookId: String) {
        val sample = intent.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false)
        startActivity(Intent(this, if (sample) AiBaEditViewActivity::class.java else AiBaTryLookCameraActivity::class.java)
                .putExtra("AI_BA_TRY_LOOK_ID", lookId)
                .putExtra("imageURL", intent.getStringExtra("AI_BA_IMAGE_PATH")))
    }

    private fun selectDefaultItem() {
        // Position 1 is the first position a tap could also select, since position 0 is excluded
        // in the trigger listener.
        aiResultPageAdapter.setSelectedPosition(1)
    }

    private fun prepareData(): Single<List<AiResultPageAdapter.ResultItem>> {
        // The callable runs on whichever scheduler the caller subscribes on; initViews uses
        // Schedulers.io.
        return Single.fromCallable(SimilarLooksCallable())
    }

    private inner class SimilarLooksCallable : Callable<List<AiResultPageAdapter.ResultItem>> {
        override fun call(): List<AiResultPageAdapter.ResultItem> {
            return buildSimilarLooks()
        }

        private fun buildSimilarLooks(): List<AiResultPageAdapter.ResultItem> {
            val list = ArrayList<AiResultPageAdapter.ResultItem>()
            // The cache's empty response yields an empty list. Otherwise each recommendation
            // becomes one item, in the response's order.
            if (AiBaCache.instance.currentResponse != AiBaCache.instance.emptyResponse) {
                val recommendationsResponse = AiBaCache.instance.currentResponse
                val host: String = recommendationsResponse.basePath
                for (similarLookInfo in recommendationsResponse.recommendations) {
                    // Similarity is scaled to a whole percent by truncation: 0.876 becomes 87.6
                    // and then 87. The thumbnail address is the response's base path with the
                    // small-thumbnail path appended, with no separator added.
                    list.add(
                        AiResultPageAdapter.ResultItem(
                            AiResultPageAdapter.SimilarLookData(
                                similarLookInfo.id.toString(),
                                (similarLookInfo.similarity.toFloat() * 100).toInt(),
                                host + similarLookInfo.smallThumbnail,
                                similarLookInfo.postId
                            )
                        )
                    )
                }
            }
            return list
        }
    }

    /**
     * Values arrive typed as Any and are cast to Throwable. They are then logged under this
     * activity's tag, and nothing is shown to the user.
     */
    class ErrorConsumer : Consumer<Any> {
        @Throws(Exception::class)
        fun accept(throwable: Throwable) {
            Log.error(TAG, "prepare data error: ", throwable)
        }

        @Throws(Exception::class)
        override fun accept(t: Any) {
            accept(t as Throwable)
        }
    }

    companion object {
        private const val TAG = "AiBAResultPageActivity"
    }
}
