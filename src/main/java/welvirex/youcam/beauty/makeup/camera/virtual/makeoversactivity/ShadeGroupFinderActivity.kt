/*
 * Finds palette shades close to a typed hex color for a chosen makeup feature, keeping those
 * within a distance threshold. onCreate wires the inputs, and both the execute button and the Done
 * key on the threshold field lead to findShadeGroup. findShadeGroup reads the inputs, shows a busy
 * indicator and runs an Rx chain. The chain loads palettes on the io scheduler, flattens, matches
 * and filters them on the computation scheduler, and shows the results on the main thread. The
 * venus model is initialized in onCreate and released in onDestroy.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.pf.common.AppContext
import com.pf.ymk.model.BeautyMode
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.BaseVenus
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.VenusModel
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.ShadeAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession
import widget.RoundedColorView

class ShadeGroupFinderActivity : BaseFragmentActivity() {

    /**
     * Created on first use in onCreate; each initialize there is paired with the release in
     * onDestroy.
     */
    private val venus: BaseVenus by lazy { VenusModel.getVenusModel() }

    /**
     * The view lookups are lazy and resolve on first access, so none may be touched before
     * setContentView runs in onCreate.
     */
    private val colorCodeEditText: EditText by lazy { findViewById<EditText>(R.id.colorCodeEditText) }

    private val hexColorView: RoundedColorView by lazy { findViewById<RoundedColorView>(R.id.hexColorView) }

    private val distanceThresholdEditText: EditText by lazy { findViewById<EditText>(R.id.distanceThresholdEditText) }

    private val featureSpinner: Spinner by lazy { findViewById<Spinner>(R.id.featureSpinner) }

    private val executeButton: Button by lazy { findViewById<Button>(R.id.executeButton) }

    private val resultTextView: TextView by lazy { findViewById<TextView>(R.id.resultTextView) }

    private val paletteRecyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.paletteRecyclerView) }

    private val backButton: ImageView by lazy { findViewById<ImageView>(R.id.backButton) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shade_group_finder)
        venus.initialize()


        val hexKeyListener: NumberKeyListener = HexKeyListener()
        // The filter drops any non-hex character, including in pasted text, and the length filter
        // caps input at six digits (RRGGBB, with no alpha part).
        colorCodeEditText.filters = arrayOf(hexKeyListener, InputFilter.LengthFilter(6))
        colorCodeEditText.keyListener = hexKeyListener
        colorCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(string: CharSequence?, start: Int, before: Int, count: Int) {
                // Parses the digits as hex and ORs in the alpha of opaque black: "ff0000" gives
                // 0xFF0000 | 0xFF000000, which is opaque red. Empty or unparseable text gives
                // black.
                val color: Int = string?.toString()?.toIntOrNull(16)?.or(Color.BLACK) ?: Color.BLACK
                hexColorView.setColor(color)
            }
        })
        // The watcher only fires when the text changes, so the swatch is set to black here for the
        // initial empty field.
        hexColorView.setColor(Color.BLACK)
        // On Done this hides the keyboard and reuses the button's click handler, so both paths run
        // the same query. Returning true consumes the action, and any other action falls through.
        distanceThresholdEditText.setOnEditorActionListener { view: TextView, actionID: Int, _: KeyEvent? ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                val inputMethodManager: InputMethodManager = AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                executeButton.performClick()
                true
            } else {
                false
            }
        }


        // The spinner shows display names, and findShadeGroup maps the selection back with
        // Feature.fromDisplayName, so each display name must stay unique.
        val featureDisplayNames: Array<String> = enumValues<Feature>().map { it.displayName }.toTypedArray()
        val adapter = ArrayAdapter<String>(this, R.layout.item_spinner_shade_group_finder, featureDisplayNames)
        featureSpinner.adapter = adapter


        executeButton.setOnClickListener {
            paletteRecyclerView.requestFocus()
            findShadeGroup()
        }


        paletteRecyclerView.addItemDecoration(ShadeAdapter.ShadeItemDecoration())


        backButton.setOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun findShadeGroup() {
        val busySession: BusySession = showDefaultBusy()
        // Clears the previous result and list before the new query starts.
        resultTextView.text = ""
        paletteRecyclerView.adapter = null
        // Empty or invalid text falls back to Color.BLACK.
        val paletteShade = colorCodeEditText.text.toString().toIntOrNull(16) ?: Color.BLACK
        // An empty or unparseable threshold becomes Float.MAX_VALUE, so no shade with a finite
        // distance is filtered out.
        val distanceThreshold: Float = distanceThresholdEditText.text.toString().toFloatOrNull() ?: Float.MAX_VALUE
        // Throws IllegalArgumentException if the selected item matches no display name; this
        // happens before the Rx chain and its error handler.
        val feature: Feature = Feature.fromDisplayName(featureSpinner.selectedItem as String)
        val busySessionCloser: () -> Unit = BusySessionCloser(busySession)
        // flattenAsObservable with identity turns the matched list into one emission per shade so
        // DistancePredicate can test each one. toList then gathers the survivors back into a
        // single list in their original order. doFinally closes the busy session once the chain
        // ends, whether by success, error or disposal.
        val disposable: Disposable = Single.fromCallable(FeatureShadesCallable(feature))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(ShadeListMapper)
                .map(ShadeMatchMapper(paletteShade))
                .flattenAsObservable(Functions.identity<List<PaletteShadeData>>())
                .filter(DistancePredicate(distanceThreshold))
                .map(ShadeResultMapper)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySessionCloser)
                .subscribe({
                    // The text shows the count of shades left after the threshold filter, for
                    // example "12", and the list shows those same shades.
                    if (it.isNotEmpty()) {
                        resultTextView.text = "${it.size}"
                        paletteRecyclerView.adapter = ShadeAdapter(this, it)
                    } else {
                        resultTextView.text = "No data."
                    }
                }, {
                    // Failures while loading, matching or mapping end here, and doFinally still
                    // closes the busy session.
                    resultTextView.text = "Get data failed."
                    com.pf.common.utility.Log.error(TAG, "Get data failed.", it)
                })
        addDisposable(disposable)
    }

    override fun onDestroy() {
        // Releases the model acquired in onCreate before the base class tears down.
        venus.release()
        super.onDestroy()
    }

    /**
     * Each constant supplies the page IDs whose palettes are searched, plus the label shown in the
     * spinner.
     */
    enum class Feature(val displayName: String) {
        LIPSTICK(displayName = "Lipstick") {
            // Appends the IDs from getAllPerfectWoColorLipstickPalettes after those from
            // getFeatureIDs with argument 1, and duplicates are kept.
            override fun getPages(): List<String> =
                    PanelDataCenter.getFeatureIDs(BeautyMode.LIP_STICK, 1) +
                            PanelDataCenter.getAllPerfectWoColorLipstickPalettes()
        },
        FOUNDATION(displayName = "Foundation") {
            override fun getPages(): List<String> =
                    PanelDataCenter.getFeatureIDs(BeautyMode.SKIN_TONER, 1)
        },
        BLUSH(displayName = "Blush") {
            override fun getPages(): List<String> =
                    PanelDataCenter.getFeatureIDs(BeautyMode.BLUSH, 1)
        },
        EYE_SHADOW(displayName = "Eye shadow") {
            // Concatenates the IDs for arguments 1 through 5, in that order.
            override fun getPages(): List<String> =
                    (1..5).map { PanelDataCenter.getFeatureIDs(BeautyMode.EYE_SHADOW, it) }.flatten()
        },
        EYELASHES(displayName = "Eyelashes") {
            override fun getPages(): List<String> =
                    PanelDataCenter.getFeatureIDs(BeautyMode.EYE_LASHES, 1)
        },
        EYELINER(displayName = "Eyeliner") {
            override fun getPages(): List<String> =
                    PanelDataCenter.getFeatureIDs(BeautyMode.EYE_LINES, 1)
        },
        HAIR_COLOR(displayName = "Hair color") {
            // Concatenates the IDs for arguments 1 and 2, in that order.
            override fun getPages(): List<String> =
                    (1..2).map { PanelDataCenter.getFeatureIDs(BeautyMode.HAIR_DYE, it) }.flatten()
        };

        companion object {
            /**
             * Does a linear search over all constants by exact, case-sensitive name.
             */
            fun fromDisplayName(displayName: String): Feature =
                    enumValues<Feature>().firstOrNull { it.displayName == displayName }
                            ?: throw IllegalArgumentException("No enum constant for display name=$displayName.")
        }

        abstract fun getPages(): List<String>
    }


    companion object {
        private const val TAG: String = "ShadeGroupFinderActivity"
    }
}
