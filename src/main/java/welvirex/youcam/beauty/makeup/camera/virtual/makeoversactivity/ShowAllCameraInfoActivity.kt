/*
 * Lists every camera on the device, one row per camera. Camera indices are emitted from zero to
 * the camera count, and each is mapped on a computation thread to a triple of its index, a facing
 * label resource and its flattened parameters. Rows are added on the main thread. Clicking a row
 * shows those parameters as a key/value list split on ";" and "=". The subscription is registered
 * through addDisposable, and an error is passed to ErrorLogger and ends the stream.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyberlink.beautycircle.Intents
import com.pf.common.utility.Log
import com.pf.makeupcam.utility.DeviceFeatures
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R

class ShowAllCameraInfoActivity: BaseFragmentActivity() {
    companion object Init {
        private const val TAG = "ShowAllCameraInfoActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_camera_info_layout)
        showAllBackImageView.setOnClickListener { finish() }
        populateCameraList()
    }

    /**
     * 輸出資料為(攝影機index, 是前鏡還是後鏡, 攝影機資訊)
     */
    private fun populateCameraList() {
        val showAllCameraList: LinearLayout = findViewById(R.id.list_show_all_camera_info)
        // With two cameras range emits 0 and 1; with none it emits nothing and the list stays
        // empty.
        addDisposable(io.reactivex.Observable.range(0, Camera.getNumberOfCameras())
                .subscribeOn(Schedulers.computation())
                .map(CameraInfoMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { (which, facing, flatten) ->
                    val cameraInfo = getString(R.string.u_camera) +
                            " " +
                            "$which"
                    showAllCameraList.addView(TestSettingActivity.PreferenceItem(this)
                            .title(cameraInfo)
                            .value(getString(facing))
                            .onClick(View.OnClickListener { Intents.showKeyValueList(this, "Camera Flatten", flatten, ";", "=") })
                            .build())
                }, ErrorLogger))
    }

    /**
     * First read in onCreate after setContentView, which findViewById needs in order to find the
     * view.
     */
    val showAllBackImageView: ImageView by lazy { findViewById<ImageView>(R.id.show_all_back_image) }

    private object CameraInfoMapper: Function<Int, Triple<Int, Int, String>> {
        override fun apply(cameraId: Int): Triple<Int, Int, String> {
            var camera: Camera? = null
            // The camera is opened only to read its parameters; finally releases it even when open
            // or parameters throws, and such a throw ends the stream so later cameras are not
            // listed.
            try {
                val cameraInfo = DeviceFeatures.getCameraInfo(cameraId)
                camera = Camera.open(cameraId)
                val flatten = camera!!.parameters.flatten()
                // Back and front map to their labels; any other facing value maps to the unknown
                // string.
                val facingResourceId = when (cameraInfo.facing) {
                    Camera.CameraInfo.CAMERA_FACING_BACK -> R.string.test_setting_back_camera
                    Camera.CameraInfo.CAMERA_FACING_FRONT -> R.string.test_setting_front_camera
                    else -> R.string.unknown
                }
                return Triple(cameraId, facingResourceId, flatten)
            } finally {
                camera?.release()
            }
        }
    }

    private object ErrorLogger: Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            Log.error(TAG, "Init show all camera info error!", throwable)
        }

    }

}
