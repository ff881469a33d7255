// Stand-in for the maker's com.pf.makeupcam.camera.GPUImageCameraView: the live camera's GL
// surface. The GPU renderer is not rebuilt; the view holds its GPUImage and filter.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.ImageFilter;

public class GPUImageCameraView extends GLSurfaceView {
    private final GPUImage gpuImage = new GPUImage();
    private GPUImageRenderer.FrameRateListener frameRateListener;

    public GPUImageCameraView(Context context) {
        super(context);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public ImageFilter getFilter() {
        return gpuImage.getFilter();
    }

    public void setFilter(ImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    /** The GL surface takes the view's size: the frames are drawn at it. */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        gpuImage.setOutputSize(width, height);
    }

    public void setRenderFrameRateListener(GPUImageRenderer.FrameRateListener listener) {
        frameRateListener = listener;
    }
}
